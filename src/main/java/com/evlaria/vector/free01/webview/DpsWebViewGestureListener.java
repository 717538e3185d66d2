/*
 * Handles touch gestures on a DpsAbstractWebView. A down event starts tracking on web overlays. A
 * single tap on a view that is not visible asks it to load its content and, for an HTTP overlay,
 * records a URL click. Scroll vectors are logged and passed through unchanged. TrackerService is
 * injected from the application graph at construction.
 */
package com.evlaria.vector.free01.webview;

import android.view.MotionEvent;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.analytics.UrlDestination;
import com.evlaria.vector.free01.content.overlays.web.WebOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.utils.UriUtils;

import javax.inject.Inject;

/**
 * Extends the OnGestureListener class to allow for extended functionality
 * and custom gesture recognition specific to each DpsAbstractWebView subclass instance
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener
{
	private final DpsAbstractWebView _dpsWebView;
	@Inject
	TrackerService _trackerService;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView)
	{
		_dpsWebView = dpsWebView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		if(_dpsWebView instanceof WebOverlayView)
		{
			((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
		}

		// Returns true when the view is hidden or accepts user interaction. It returns false only
		// for a visible view with interaction disabled.
		return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e)
	{
		boolean consumed = false;

		// Taps on a hidden view are always consumed, whether or not loadContent succeeds. Taps on
		// a visible view return false.
		if(_dpsWebView.getVisibility() != View.VISIBLE)
		{
			if(_dpsWebView.loadContent())
			{
				if(_dpsWebView instanceof WebOverlayView)
				{
					WebviewOverlay webviewOverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
					// A click is tracked only when loading succeeded, the view is a WebOverlayView
					// and its overlay uri is HTTP.
					if(UriUtils.isHttpUri(webviewOverlay.uri))
					{
						_trackerService.trackURLClicks(webviewOverlay.uri.toString(),
							UrlDestination.IN_WEB_VIEWER,
							webviewOverlay.id,
							OverlayType.WEBVIEW);
					}
				}
			}
			consumed = true;
		}

		return consumed;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollVector)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollVector.x, scrollVector.y);

		return scrollVector;
	}
}
