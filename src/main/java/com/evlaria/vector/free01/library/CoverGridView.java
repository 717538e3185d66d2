/*
 * A ListView that lays out library covers as a grid through CoverAdapter and can show an
 * entitlement banner above them. Construction injects the services, reads the spacing attributes
 * and adds the header views. onMeasure turns the measured width into density-independent units and
 * picks a column count by orientation. A library-model handler watches isSignedIn and toggles the
 * banner on the UI thread, and attach and detach add and remove that handler and the adapter's
 * listener.
 */
package com.evlaria.vector.free01.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {
	private CoverAdapter _adapter;
	
	private int _verticalSpacing;
	private int _horizontalSpacing;
	private boolean _bannerAvailable;
	
	@Inject
	DeviceUtils _deviceUtils;
	@Inject 
	SettingsService _settingsService;
	@Inject 
	LibraryModel _libraryModel;
	@Inject
	AssetUtils _assetUtils;
	private EntitlementBannerView _entitlementBanner;
	private Boolean _bannerAutoHide;
	private float _dpiMultiplier;
	private AttributeSet _attrs;
	private Context _context;
	
	public CoverGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);
		
		this._verticalSpacing = 0;
		this._horizontalSpacing = 0;
		this._bannerAvailable = false;

		this._context = context;
		this._attrs = attrs;
		
		// Runs after the inject call, because it reads _settingsService and _assetUtils.
		processAttributes();
		
		// Dividing horizontal dpi by DENSITY_DEFAULT (160) gives the pixel-to-unit factor used in
		// onMeasure; at 320 dpi it is 2.
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
				
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
						
		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);
		
		this._verticalSpacing = 0;
		this._horizontalSpacing = 0;
		this._bannerAvailable = false;
				
		this._context = context;
		this._attrs = attrs;
		
		processAttributes();
	
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

		_libraryModel.getChangedSignal().add(_changeHandler);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_libraryModel.getChangedSignal().add(_changeHandler);
		if (_adapter != null) {
			_adapter.listen(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the handler on detach means the library model's signal no longer holds this
		// view through the anonymous handler.
		_libraryModel.getChangedSignal().remove(_changeHandler);
		if (_adapter != null) {
			_adapter.listen(false);
		}
		super.onDetachedFromWindow();
	}

	private void processAttributes(){

		_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
		
		_bannerAvailable = _assetUtils.evaluateBannerAvailability();
		
		TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

		_horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
		_verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

		// Runs after the vertical spacing is read, because the padding header takes
		// _verticalSpacing as its height.
		addHeaders();

		a.recycle();	
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Anything other than a CoverAdapter, null included, is dropped silently, and the previous
		// adapter stays.
		if (!(adapter instanceof CoverAdapter)) {
			return;
		}

		((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
		super.setAdapter(adapter);
		_adapter = (CoverAdapter) adapter;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Example: 1200 pixels at 320 dpi give 600 units, so 3 columns in portrait and 4 in
		// landscape; landscape starts at two columns where portrait starts at one.
		float width = (float)getMeasuredWidth() / _dpiMultiplier;

		if (_adapter != null) {
			if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
				if (width < 300) {
					_adapter.setNumColumns(1);
				} else if (width < 512) {
					_adapter.setNumColumns(2);
				} else if (width < 1024) {
					_adapter.setNumColumns(3);
				} else {
					_adapter.setNumColumns(4);
				}
			} else {
				if (width < 400) {
					_adapter.setNumColumns(2);
				} else if (width < 500) {
					_adapter.setNumColumns(3);
				} else if (width < 700) {
					_adapter.setNumColumns(4);
				} else if (width < 1024) {
					_adapter.setNumColumns(5);
				} else {
					_adapter.setNumColumns(6);
				}
			}
		}
	}
	
	private void addHeaders() {
		// Add entitlement banner if configured.
		addEntitlementBanner();
		
		// Add a top padding view.
		View view = new View(getContext());
		view.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
		// Added after the banner, so the padding sits between the banner and the first row.
		this.addHeaderView(view);
	}
	
	
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				// Acts only when the wanted banner state differs from the shown one, and posts the
				// flip so visibility changes on the UI thread.
				if (change.getPropertyName().equals("isSignedIn")) {
					// Show banner?
					if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
						post(new Runnable() {
							public void run() {
								if (isShowingEntitlementBanner()) {
									_entitlementBanner.setVisibility(View.GONE);										
								} else {
									_entitlementBanner.setVisibility(View.VISIBLE);									
								}
							}
						});
					}
				}
			}
		}
	};
	
	private void addEntitlementBanner() {
		if (entitlementBannerConfigured()) {				
			LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The banner is always added to the header list when configured, starting GONE, so the
			// change handler can reveal it later.
			View view = inflator.inflate(R.layout.library_header, null);
			_entitlementBanner = (EntitlementBannerView) view.findViewById(R.id.sign_in_view);
			_entitlementBanner.setVisibility(View.GONE);
			this.addHeaderView(view);
			
			if (canShowEntitlementBanner()){
				_entitlementBanner.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean canShowEntitlementBanner(){
		// Hidden only when the user is signed in and auto-hide is true; a null auto-hide setting
		// counts as false.
		return (entitlementBannerConfigured() && 
				 !(_libraryModel.isSignedIn() && _bannerAutoHide != null && _bannerAutoHide == true));
	}		
	
	private boolean entitlementBannerConfigured(){
		return _bannerAvailable && !_settingsService.isAdobeContentViewer();
	}	
	
	private boolean isShowingEntitlementBanner(){
		// Short-circuits before reading _entitlementBanner when the banner is not configured.
		return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
	}
}
