/*
 * Controls page loading for content WebViews. Only URIs that UriUtils reports as resolvable are
 * loaded in the view; all others are overridden. On each page start and finish, except
 * about:blank, it reads bundled asset scripts and injects them, then tells the DpsAbstractWebView
 * the page is done. NetworkUtils comes from the application graph in the constructor, so
 * MainApplication must be ready before a client is built.
 */
package com.evlaria.vector.free01.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient
{
	@Inject
	NetworkUtils _networkUtils;

	/**
	 * The client is created with new, so it injects itself here to fill _networkUtils, which
	 * shouldOverrideUrlLoading reads.
	 */
	public DpsWebViewClient()
	{
		((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view,
	                                        final String url)
	{
		// Returning true stops the WebView from loading the URL itself. For example, when
		// isResolvableUri is false the result is true and nothing loads here; otherwise it is
		// false and the page loads in place.
		final boolean shouldOverrideURL;

		// Only URIs that are resolvable are loaded in the WebView
		if(!UriUtils.isResolvableUri(Uri.parse(url), _networkUtils))
		{
			shouldOverrideURL = true;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
		}
		else
		{
			shouldOverrideURL = false;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
		}

		return shouldOverrideURL;
	}

	@Override
	public void onReceivedError(final WebView view,
	                            final int errorCode,
	                            final String description,
	                            final String failingUrl)
	{
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(final WebView view,
	                          final String url,
	                          final Bitmap bitmap)
	{
		// Inject the "before page load" JavaScript on all pages except about:blank
		if(!url.equals("about:blank"))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			// The early script is read from assets again on every page start, not cached.
			injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
		}
	}

	@Override
	public void onPageFinished(final WebView view,
	                           final String url)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

		// Scripts run in a fixed order: bridge, DOM walker, new-window handler, then the view is
		// notified. The bridge placeholder becomes true only below JELLY_BEAN (for example API 15)
		// and false otherwise. The cast throws if a view using this client is not a
		// DpsAbstractWebView.
		if(!url.equals("about:blank"))
		{
			// load the event bridge script once the page is finished loading
			final String adobeEventBridge = readFile(view, "webview/adobe_event_bridge.js").replace("VALUE_FROM_JAVA__IS_API_15",
				Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));
			injectJavascript(view, adobeEventBridge);

			injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));

			injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

			((DpsAbstractWebView) view).onPageFinished();    // tell the view that we've finished with the page
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView view, String javaScript)
	{
		// evaluateJavascript exists only from API 19, so older devices run the script through a
		// javascript: URL. Newer ones evaluate it with no result callback.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			view.loadUrl("javascript:" + javaScript);
		}
		else
		{
			view.evaluateJavascript(javaScript, null);
		}
	}

	private String readFile(WebView webView, String filePath)
	{
		String returnString = null;
		// Closer closes the registered asset stream in finally whether or not reading worked. The
		// text is decoded as UTF-8. On IOException the error is logged and null is returned, and
		// close failures are ignored.
		Closer closer = Closer.create();

		try
		{
			final InputStream inputStream = closer.register(webView.getContext().getAssets().open(filePath));
			final Reader aReader = new InputStreamReader(inputStream, Charsets.UTF_8);
			returnString = CharStreams.toString(aReader);
		}
		catch(IOException e)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filePath);
		}
		finally
		{
			try
			{
				closer.close();
			}
			catch(IOException ignored)
			{
			}
		}

		return returnString;
	}
}
