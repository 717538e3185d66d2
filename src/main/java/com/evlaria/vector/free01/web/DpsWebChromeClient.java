package com.evlaria.vector.free01.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

/**
 * "Default" WebChromeClient to be used in converted apps.
 * <p/>
 * Handles JavaScript alerts; disabled by default.  Call @setJsAlertsEnabled to turn them on.
 */
public class DpsWebChromeClient extends WebChromeClient
{
	private boolean _jsAlertsEnabled = false;

	/**
	 * Debug console message handler.
	 *
	 * @param message
	 * @return Don't allow browser to handle messages
	 */
	@Override
	public boolean onConsoleMessage(final ConsoleMessage message)
	{
		if(ConsoleMessage.MessageLevel.ERROR.equals(message.messageLevel()))
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
				message.message(),
				message.sourceId(),
				message.lineNumber());
		}
		else if(ConsoleMessage.MessageLevel.LOG.equals(message.messageLevel()))
		{
			DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
				message.message(),
				message.sourceId(),
				message.lineNumber());
		}
		else if(ConsoleMessage.MessageLevel.WARNING.equals(message.messageLevel()))
		{
			DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
				message.message(),
				message.sourceId(),
				message.lineNumber());
		}
		else
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
				message.message(),
				message.sourceId(),
				message.lineNumber());
		}

		return true;
	}

	/**
	 * @param view
	 * @param url
	 * @param message
	 * @param result
	 * @return true (alert confirmed and browser MessageBox blocked) if alerts are disabled, false otherwise
	 */
	@Override
	public boolean onJsAlert(final WebView view,
	                         final String url,
	                         final String message,
	                         final JsResult result)
	{
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

		boolean alertHandled = false;

		if(!_jsAlertsEnabled)
		{
			result.confirm();
			alertHandled = true;
		}

		return alertHandled;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		quotaUpdater.updateQuota(estimatedSize * 2);
	}

	public void setJsAlertsEnabled(boolean enabled)
	{
		_jsAlertsEnabled = enabled;
	}
}
