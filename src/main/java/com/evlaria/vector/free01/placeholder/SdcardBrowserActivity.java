/*
 * Full-screen browser over directories under external storage that opens a folder as a folio when
 * it contains Folio.xml. A header holds a BACK button and an editable path. Every change to that
 * text, whether typed or set by code, goes through the TextWatcher to setBaseDirectory, which
 * rescans subdirectories into a sorted list and refreshes the adapter. Tapping a row either opens
 * the folio through FolioOpenController or writes the row's path into the edit box, which
 * navigates into it. The path is static, so a later instance in the same process starts where the
 * last one left off.
 */
package com.evlaria.vector.free01.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity
{
	@Inject
	TrackerService _trackerService;
	
	@Inject
	FolioOpenController _folioOpenController;
	
	public SdcardBrowserActivity()
	{
		// Injected fields are filled here through the application graph, so they are already set
		// when onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	private static String _baseDirectory = "/";
	
	/**
	 * Sorted subdirectories of the current path, read by the adapter and the click listener; until
	 * the first successful scan it is null and both report no rows.
	 */
	private List<File> _folioDirectories = null;
	private Object _directoryListLock = new Object();
	
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	

	private EditText _edit = null;
	private Button _backButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	
		_adapter = new FolioListAdapter();
		// This first scan runs before the list view or _edit exist; setBaseDirectory touches only
		// the list and the adapter, so this order works.
		setBaseDirectory(_baseDirectory);

		_listView = new FolioListView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(params);
		
		// Building the layout creates _edit and the back button, so _edit can only be used from
		// this point on.
		_view = new FolioListLayout(this);
		
		_listView.setAdapter(_adapter);
		_view.addView(_listView);
		
		this.setContentView(_view);
		
		_edit.setSelection(_edit.getText().length());
	}
	
	public void setBaseDirectory(String path)
	{
		_baseDirectory = path;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	private void buildDirectoryList()
	{
		synchronized(_directoryListLock)
		{
			// Scan the given path to find all subdirectories
			File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
			
			// If the path is missing, is not a directory, or cannot be listed, the previous list
			// stays in place and the view keeps showing the old rows.
			if(directory.exists())
			{
				if(directory.isDirectory())
				{
					File[] directories = directory.listFiles();
					
					if(directories != null)
					{
						// The array returned by listFiles() has no particular order.
						_folioDirectories = new ArrayList<File>();
						
						// Copy all subdirectories of the array to our folio directory list
						for(File dir : directories)
						{
							if(dir != null && dir.isDirectory())
							{
								_folioDirectories.add(dir);
							}
						}
						
						// File sorts by its path string, so rows appear in name order, compared
						// case-sensitively on Unix-like systems.
						Collections.sort(_folioDirectories);
					}
				}
				else
				{
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", directory);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", directory);
			}
		}
	}
	
	/**
	 * Opens the folder as a folio when it holds a file named Folio.xml in any letter case;
	 * otherwise navigates into it. Example: with storage root /storage/emulated/0 and path
	 * /storage/emulated/0/books, the box gets /books and the watcher rescans that directory.
	 */
	public void onFileSelected(File path)
	{
		// Check whether the directory contains a Folio.xml file.
		boolean selectFolioXml = false;
		File[] files = path.listFiles();
		
		if(files != null)
		{
			for(File file : files)
			{
				if(file != null && "Folio.xml".compareToIgnoreCase(file.getName()) == 0)
				{
					selectFolioXml = true;
				}
			}
		}
		
		if(selectFolioXml)
		{
			_folioOpenController.openFolio(path);
		}
		else
		{
			_edit.setText(path.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
		}
	}
	
	public class FolioListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (_folioDirectories == null) ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position)
		{
			File result = null;
			
			if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
			{
				result = _folioDirectories.get(position);
			}
			
			return result;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Builds a new TextView for each row, named after the directory and shaded green when the
		 * directory contains a regular file Folio.xml; an out-of-range position yields null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View result = null;
			
			if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
			{
				TextView text = new TextView(parent.getContext());
	
				text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				
				File item = getItem(position);
				
				if(item != null)
				{
					text.setText(item.getName());
					
					File f = new File(item.getAbsoluteFile() + "/Folio.xml");
					
					if(f != null && f.isFile())
					{
						text.setBackgroundColor(Color.GREEN);
					}
				}
	
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				text.setPadding(0, 20, 0, 20);
				
				result = text;
			}
			
			return result;
		}
	}
	
	public class FolioListView extends ListView
	{
		public FolioListView(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					if(_folioDirectories != null && i >= 0 && i < _folioDirectories.size())
					{
						File path = _folioDirectories.get(i);
						onFileSelected(path);
					}
				}
			});
		}
	}
	
	public class FolioListLayout extends LinearLayout
	{
		public FolioListLayout(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			setOrientation(VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			
			LinearLayout header = new LinearLayout(this.getContext());
			header.setOrientation(HORIZONTAL);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			header.setPadding(0, 20, 0, 20);
			
			_edit = new EditText(this.getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The initial text is set before the watcher is attached, so it does not trigger a
			// second scan.
			_edit.setText(_baseDirectory);
			_edit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			_edit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if(s != null)
					{
						// Every edit rescans, including each partial path typed letter by letter;
						// an intermediate path that does not exist leaves the old rows in place.
						setBaseDirectory(s.toString());
						_edit.setSelection(_edit.getText().length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
			
			_backButton = new Button(this.getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
			_backButton.setPadding(0, 20, 0, 20);
			
			_backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Moves one level up by trimming the last segment and writing the result into
					// the box, which triggers the watcher. For example, /a/b gives /a and /a/b/
					// gives /a. /a gives / because its only slash is at index 0, and a path with
					// no slash also gives /.
					if(_baseDirectory != null)
					{
						int i = _baseDirectory.lastIndexOf('/');
						
						if(i > 0)
						{
							String tmp = null;
							
							// A trailing slash is dropped first, then the segment before it.
							if(i >= _baseDirectory.length() - 1)
							{
								tmp = _baseDirectory.substring(0, i);
								tmp = tmp.substring(0, Math.max(0, tmp.lastIndexOf('/')));
							}
							else
							{
								tmp = _baseDirectory.substring(0, i);
							}
							
							_edit.setText(tmp);
						}
						else
						{
							_edit.setText("/");
						}
					}
				}
			});
			
			header.addView(_backButton);
			header.addView(_edit);
			
			addView(header);
		}
	}
}
