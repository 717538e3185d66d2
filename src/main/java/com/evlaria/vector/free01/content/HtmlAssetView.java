/*
 * Web view for one HTML asset that loads the asset's URI, scales content to fit, and starts with
 * itself registered as a visibility blocker on a lifecycle delegate built by the injected factory.
 * It can jump to a named anchor by running script. When a tracker is attached, it reports each
 * scroll offset to it, and the content height once per attachment.
 */
package com.evlaria.vector.free01.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.evlaria.vector.free01.analytics.AnalyticsFolioController;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.concurrent.CalledFromWrongThreadException;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

/**
 * A DpsAbstractWebView that displays an HTML asset as {@link IScalableContent}.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{

	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;

	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	
	private boolean _shouldNotifyContentHeightChanges;
	private AnalyticsFolioController _analyticsContentTracker;

	public HtmlAssetView(final Context context,
			final Asset asset,
			final LoadPriority.ContentType contentType,
			final String page,
			final boolean isReadingApiEnabled,
			final SignalFactory signalFactory,
			final ActivityLifecycleService activityLifecycleService )
	{
		super( context, "HTMLArticle", activityLifecycleService );
		if( asset == null )
		{
			throw new IllegalArgumentException("Asset is null");
		}
		// Both the asset and its size are required; either missing throws before any state is set.
		if( asset.size == null )
		{
			throw new IllegalArgumentException("Asset size is null");
		}
		_asset = asset;
		_contentType = contentType;
		// The requested page becomes the initial named anchor.
		_namedAnchor.set(page);

		_uri = _asset.uri;

		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		// Relies on the injected factory already being set by the time the constructor reaches
		// here.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
		// The view starts out holding its own visibility blocker.
		_lifecycleDelegate.addVisibilityBlocker(this);
		
		setReadingApiEnabled(isReadingApiEnabled);
	}

	@Override
	public void setViewportWhenScaled( final Rect unscaledViewportRect, final boolean isForceSet )
	{
	}


	/**
	 * Must be called on the UI thread; it sets the page's location hash to the anchor, so the page
	 * moves to that anchor.
	 */
	@SuppressLint("NewApi")
	public void navToNamedAnchor(final String namedAnchor)
	{
		if( !_threadUtils.isMainThread() )
		{
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}
		
		// The anchor is quoted as a JavaScript string literal
		final String javascript = "window.location.hash="+JSONObject.quote(namedAnchor)+";";

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{ // Prior to Android 4.4, evaluateJavascript was not available
			loadUrl("javascript:"+javascript);
		}
		else
		{
			// The null callback discards the script's result.
			evaluateJavascript(javascript, null);
		}
	}
	
	
	/**
	 * Replaces any earlier tracker; the flag decides whether one content-height report is still
	 * owed.
	 */
	public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker, final boolean shouldNotifyContentHeightChanges)
	{
		_analyticsContentTracker = analyticsContentTracker;
		_shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
	}
	
	

	/**
	 * After each redraw request, reports the content and view heights once both are positive, then
	 * clears the flag so later calls skip it. For example, 2400 and 800 are reported once, while a
	 * content height of 0 waits for a later call.
	 */
	@Override
	public void invalidate()
	{
		super.invalidate();

		if( _analyticsContentTracker != null && _shouldNotifyContentHeightChanges )
		{
			final int contentHeight = getContentHeight();
			final int height = getHeight();
			
			if( contentHeight > 0 && height > 0 )
			{
				_shouldNotifyContentHeightChanges = false;
				_analyticsContentTracker.htmlContentHeightUpdated(contentHeight, height);
			}
		}
	}


	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if( _analyticsContentTracker != null )
		{
			// Passes the new vertical scroll offset.
			_analyticsContentTracker.markPageViewedForHtmlContent(t);
		}
	}


	/**
	 * Stops both scroll and height reports until a tracker is set again.
	 */
	public void detachAnalyticsContentTracker()
	{
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}	
}
