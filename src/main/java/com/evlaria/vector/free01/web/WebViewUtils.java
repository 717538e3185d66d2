/*
 * Sets up a WebView for content viewing by turning on DOM storage, database storage and
 * JavaScript. Before API 19 it gives the database an app-private directory. From API 19 on, it
 * enables remote debugging when the app is built debuggable.
 */
package com.evlaria.vector.free01.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils
{
	@Inject
	public WebViewUtils()
	{
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void applyViewerConfig(WebView webView)
	{
		webView.getSettings().setDomStorageEnabled(true);

		// before API 19 the database path is set explicitly
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			// getDir creates the directory if needed, so the path is valid before it is handed to
			// the settings.
			File dbPath = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
			webView.getSettings().setDatabasePath(dbPath.getPath());
		}

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
			&& (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			// This is a static call, so it applies to every WebView in the process, not only this
			// one.
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
}
