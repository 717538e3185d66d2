package com.evlaria.vector.free01.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.jsapi.LibraryApiMediator;
import com.evlaria.vector.free01.web.DpsWebChromeClient;
import com.evlaria.vector.free01.web.WebViewUtils;

import javax.inject.Inject;

/**
 * A class to show Entitlment banner view, which is a webview
 */

public class EntitlementBannerView extends WebView
{

    /** Instance of WebViewUtils */
    @Inject
    WebViewUtils _webViewUtils;



    /**
     * Constructor to create the banner view
     * @param context Context instance
     * @param attributeSet attribute set for the view
     */
    public EntitlementBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        // _webViewUtils is only set by the inject call above, so this must stay after it.
        _webViewUtils.applyViewerConfig(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        // The bridge is registered before loadUrl so it is present for the first page load.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Must come after setOnLongClickListener, which turns long-clicking back on. The listener
        // also consumes any long press that still arrives.
        setLongClickable(false);
        setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Overrides onTouchEvent of Parent class to handle action move and mouse wheel event
     * @return boolean value
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Don't do anything on any move action in the web view

        if(ev.getAction() != MotionEvent.ACTION_MOVE && ev.getAction() != MotionEvent.ACTION_SCROLL){
            super.onTouchEvent(ev);
        }

        // Every touch is reported as handled. Move and scroll events are swallowed so the banner
        // does not scroll.
        return true;
    }
}
