/*
 * Each requested URL is loaded into the view that asked for it, and returning true stops the
 * default handling.
 */
package com.evlaria.vector.free01.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view,
	                                        String url)
	{
		// keep every navigation inside this WebView
		view.loadUrl(url);
		return true;
	}
}
