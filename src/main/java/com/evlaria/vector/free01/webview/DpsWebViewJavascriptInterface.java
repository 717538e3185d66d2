package com.evlaria.vector.free01.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import javax.inject.Inject;

/**
 * Implement JavascriptInterface methods here to call methods on the bridge.
 */
public class DpsWebViewJavascriptInterface
{
	private JavascriptEventHandler _handler;

	private String _webOverlayId;

	@Inject
	NavigationController _navigationController;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	public DpsWebViewJavascriptInterface(final JavascriptEventHandler handler, String webOverlayId)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		if(handler != null)
		{
			_handler = handler;
		}
		else
		{
			throw new IllegalArgumentException("Handler cannot be null.");
		}

		_webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	public void openInNewWindow(String uriString)
	{
		if(Strings.isNullOrEmpty(uriString))
		{
			return;
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uriString);
		final Uri uri = Uri.parse(uriString);

		// navto and goto URIs are handled on the main thread

		if("navto".equalsIgnoreCase(uri.getScheme()))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					_navigationController.handleNavToUri(uri);
				}
			});
		}
		else if("goto".equalsIgnoreCase(uri.getScheme()))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					_navigationController.handleGoToUri(uri);
				}
			});
		}
		else if("file".equalsIgnoreCase(uri.getScheme()))
		{
			_externalIntentHandler.handleFileUri(uri);
		}
		else
		{
			boolean handled = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);
			if(!handled)
			{
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uriString);
			}
		}
	}

	/**
	 * Handle a javascript event
	 *
	 * @param type     type of event
	 * @param screenX  touch x coordinate on screen
	 * @param screenY  touch y coordinate on screen
	 * @param deltaX   x movement since touchstart
	 * @param deltaY   y movement since touchstart
	 * @param consumed whether the event was already consumed
	 */
	@JavascriptInterface
	public void jsEvent(String type, int screenX, int screenY, int deltaX, int deltaY, boolean consumed)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, screenX, screenY, consumed);
		_handler.onJSEvent(type, screenX, screenY, deltaX, deltaY, consumed);
	}

	/**
	 * @param x     - currentX
	 * @param y     - currentY
	 * @param dx    - deltaX
	 * @param dy    - deltaY
	 * @return the handler's answer to whether scrolling is possible
	 */
	@JavascriptInterface
	public boolean api15CanScroll(int x, int y, int dx, int dy)
	{
		return _handler.canScroll(x, y, dx, dy);
	}
}
