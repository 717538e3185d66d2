/*
 * Hosts the HTML library page in a WebView. The constructor pulls in WebViewUtils through the
 * application graph and configures the settings. onFinishInflate then exposes the JavaScript
 * bridge and loads the bundled page. Injection has to come before applyViewerConfig, since the
 * field is empty until inject returns.
 */
package com.evlaria.vector.free01.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.jsapi.LibraryApiMediator;
import com.evlaria.vector.free01.web.DpsWebChromeClient;
import com.evlaria.vector.free01.web.WebViewUtils;

import javax.inject.Inject;

/**
 * The main library view in a webview.
 */
public class HtmlLibraryView extends WebView
{
    /** Instance of WebViewUtils */
    @Inject
    WebViewUtils _webViewUtils;

    /**
     * Constructor to build a webview
     * @param context context of the activity
     * @param attrs attribute set
     */
    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This lets scripts in the page loaded from the asset folder reach content of any
            // origin. The setter exists only from Jelly Bean on, so older versions skip it.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        // Zoom is enabled with pinch gestures, while the on-screen zoom buttons stay hidden.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {
        // The bridge is added before loadUrl so the page's scripts can find it under this name
        // once they run.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/library/index.html");

        // The long-click handler consumes every long press, so the web view's default long-press
        // handling does not run.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s",
                        description, errorCode, failingUrl);
            }
        });

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);

        setWebChromeClient(webChromeClient);
    }
}
