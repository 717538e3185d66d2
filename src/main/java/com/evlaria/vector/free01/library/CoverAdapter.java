/*
 * Feeds a ListView with rows of folio covers, packing numColumns folios into each row. The folio
 * list is replaced only through setFolioList, which the view model's changed signal triggers.
 * Filtering returns no results directly; it asks the view model to recompute, and the new list
 * arrives through that same signal. The grid view sets the column count and spacing and turns
 * listening on and off as it attaches and detaches.
 */
package com.evlaria.vector.free01.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evlaria.vector.free01.library.model.LibraryViewModel;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.library.preview.PreviewLoadPriority;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {
	private final Activity _activity;
	private LibraryViewModel _libraryViewModel;
	FolioPreviewProvider _previewProvider;

	private List<Folio> _folioList = null;

	private CoverFilter _coverFilter = null;

	/**
	 * Never drops below one, since setNumColumns ignores values under 1, so getCount never divides
	 * by zero.
	 */
	private int _numColumns = 1;

	private int _verticalSpacing;
	private int _horizontalSpacing;

	private final Signal.Handler<Void> _changeHandler;

	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

	public CoverAdapter(Activity activity, LibraryViewModel libraryViewModel,
			FolioPreviewProvider previewProvider, List<Folio> folios) {
		_previewProvider = previewProvider;
		_activity = activity;
		_folioList = folios;

		_libraryViewModel = libraryViewModel;		
		_changeHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void value) {
				setFolioList(libraryViewModel.getDisplayableFolios());
			}
		};

		libraryViewModel.getChangedSignal().add(this._changeHandler);

		_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(
				PreviewLoadPriority.LoadReason.IN_VIEW);

	}

	/**
	 * Follows the view model only while the grid showing this adapter is attached, so a dropped
	 * grid does not keep the adapter and its activity alive.
	 */
	void listen(boolean on) {
		if (on) {
			_libraryViewModel.getChangedSignal().add(_changeHandler);
		} else {
			_libraryViewModel.getChangedSignal().remove(_changeHandler);
		}
	}

	/*
	 * Setters
	 */

	public void setNumColumns(int numColumns) {
		// Skipping an unchanged count avoids a redraw on every measure pass of the grid.
		if (numColumns > 0 && _numColumns != numColumns) {
			_numColumns = numColumns;
			notifyDataSetChanged();
		}
	}

	/**
	 * Spacing is only stored for CoverGroups built afterwards; no redraw is requested.
	 */
	public void setSpacing(int horizontal, int vertical) {
		_verticalSpacing = vertical;
		_horizontalSpacing = horizontal;
	}

	/*
	 * BaseAdapter overrides
	 */

	@Override
	public int getCount() {
		// Counts rows, rounding up so a partial last row still appears: 7 folios in 3 columns give
		// ceil(7/3) = 3 rows.
		double count = _folioList == null ? 0 : Math.ceil((double) _folioList.size()
				/ _numColumns);

		return (int) count;
	}

	@Override
	public int getViewTypeCount() {
		/*
		 * All views are CoverGroups.
		 */
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// For 7 folios and 3 columns, position 2 gives start 6 and end min(9, 7) = 7, a one-folio
		// slice.
		int start = _numColumns * position ;
		int end = Math.min(start + _numColumns, _folioList.size());
		
		return _folioList == null ? null : _folioList.subList(start, end);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CoverGroup coverGroup;

		if (!(view instanceof CoverGroup)
				|| ((CoverGroup) view).getNumColumns() != _numColumns) {
			/*
			 * Cannot reuse view -- wrong type or column count. Recreate it.
			 */
			coverGroup = new CoverGroup(_activity, _numColumns,
					_horizontalSpacing, _verticalSpacing, _loadPriorityGenerator,
					_previewProvider);
		} else {
			coverGroup = (CoverGroup) view;
		}

		/*
		 * Initialize CoverView states, one per column.
		 */
		for (int i = 0; i < _numColumns; i++) {
			// With 7 folios and 3 columns, row 2 puts folio 6 in slot 0 and clears slots 1 and 2
			// with null.
			int folioIndex = _numColumns * position + i;
			CoverView coverView = coverGroup.getCoverView(i);

			if (folioIndex < _folioList.size()) {
				coverView.setFolio(_folioList == null ? null : _folioList
						.get(folioIndex));
			} else {
				coverView.setFolio(null);
			}
		}

		return coverGroup;

	}

	/*
	 * Private methods.
	 */

	private void setFolioList(final List<Folio> folios) {
		// Swaps on the activity's UI thread; a null list, or one equal element by element to the
		// current list, is ignored, so repeat dispatches cause no redraw.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (folios != null	&& !folios.equals(_folioList)) {
					_folioList = folios;
					notifyDataSetChanged();		
				}
			}
		});
	}

	/*
	 * Filterable methods.
	 */

	@Override
	public Filter getFilter() {
		if (_coverFilter == null) {
			_coverFilter = new CoverFilter();
		}

		return _coverFilter;
	}

	private class CoverFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the Filter worker thread and only asks the view model to refresh; the null
			// result leaves publishResults with nothing to apply.
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
		}

	}

}
