/*
 * Shows a web page inside the app in a WebView, with an action-bar toolbar of back, forward,
 * stop/refresh and open-externally buttons. onCreateView builds the layout and configures the
 * WebView once, reads the address from the hosting activity's "url" intent extra and loads it;
 * later calls reuse the same view and rebuild only the action bar's custom view. Progress
 * callbacks from the WebChromeClient drive updateProgress and updateNavigationButtons, which keep
 * the progress bar, the stop/refresh icon and the arrows' enabled state in step with the page.
 */
package com.evlaria.vector.free01.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Android implementation of a general browsing interface in the app.
 */
public class InAppBrowserFragment extends Fragment
{
    /*
     * Private fields
     */

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    /**
     * Set once, on the first onCreateView, from the activity's intent.
     */
    private String _url = null;

    /*
     * Injected services
     */

    @Inject WebViewUtils _webViewUtils;
    /**
     * Filled in by the application graph from the constructor, before any view is created.
     */
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewClientFactory _webViewClientFactory;

    /*
     * Constructor
     */

    public InAppBrowserFragment()
    {
        // Injecting here guarantees that _webViewUtils and _webViewClientFactory are set before
        // onCreateView uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /*
     * Overridden methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (_containerView != null) {
            // 1. The container view is kept across calls:
            //      We do not need to inflate again. But we must remove it from the
            //      old parent so it can be added to the new one.
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // 2. The action bar belongs to the activity, so its custom view
            //      has to be rebuilt and applied again:
            updateActionBar(inflater);
        }
        else {
            // The _containerView is only built if it is not already present,
            // i.e. the first time this is called:
            _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_in_app_browser, null);
            // Both lookups must come before updateActionBar, which reads the WebView's history and
            // progress and updates the progress bar.
            _webView = (WebView) _containerView.findViewById(R.id.web_view);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.progress_bar);

            updateActionBar(inflater);

            // Shared viewer settings are applied first. The zoom and viewport lines below run
            // afterwards, so they win over any of the same settings applied here.
            _webViewUtils.applyViewerConfig(_webView);

            // These settings fit wide pages to the screen and allow pinch zoom while hiding the
            // on-screen zoom buttons.
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);

            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // This assumes the activity was started with an extras bundle holding a "url" string.
            // getExtras returns null when the intent has no extras, and this line would then
            // throw.
            _url = getActivity().getIntent().getExtras().getString("url");
            _webView.loadUrl(_url);
        }

        // The view is inflated with no parent so the host can attach it; on later calls step 1
        // above detaches it first.
        return _containerView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // _webView stays null until the first onCreateView, so pause and resume can arrive before
        // a WebView exists.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
    
    /*
     * Private methods
     */

    private void updateActionBar(LayoutInflater inflater)
    {
        // NOTE: This is the parent Activity's action bar
        ActionBar actionBar = getActivity().getActionBar();
        // setDisplayOptions(0, mask) clears only the masked flag. These two calls therefore hide
        // the home icon and the title and leave the other options unchanged.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        // A fresh custom view is inflated on each call, so the button fields are reassigned to the
        // buttons that are now on screen.
        View view = inflater.inflate(R.layout.custom_in_app_browser_action_bar, null);
        actionBar.setCustomView(view);

        _backButton = (ImageButton) view.findViewById(R.id.btnGoBack);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) view.findViewById(R.id.btnGoForward);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) view.findViewById(R.id.btnStopRefresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // This syncs the bar and icon with a page that may still be loading when the view is
        // rebuilt. It needs _cancelRefreshButton from the lines above, because updateProgress may
        // change its icon.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) view.findViewById(R.id.btnExternal);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons()
    {
        // canGoBack and canGoForward read the WebView history; on the first page with nothing
        // before it, the back arrow is disabled.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * Example: a load reports 30 and then 100. At 30 the hidden bar is shown, the icon becomes
     * cancel and the bar is set to 30; at 100 the bar is set to 100, hidden, and the icon becomes
     * refresh. A later load reporting 10 shows the bar again.
     */
    private void updateProgress(int progress)
    {
        // Set visibility back if coming from 100% load:
        if (progress < 100 && _progressBar.getVisibility() == View.GONE) {
            _progressBar.setVisibility(View.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_navigation_cancel);
        }

        _progressBar.setProgress(progress);

        // Hide the progress bar when complete:
        if (progress == 100) {
            _progressBar.setVisibility(View.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_navigation_refresh);
        }
    }

    /*
     * Click listeners
     */

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The same button means refresh once the page is complete and stop while it loads,
            // matching the icon that updateProgress chose.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            }
            else {
                _webView.stopLoading();
            }
        }
    };


    private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The arrows are refreshed immediately, and again from onProgressChanged as the new
            // page loads.
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The page currently shown, not the initial _url, is handed to the external handler,
            // so a page reached by following links opens outside the app.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    /*
     * Chrome client
     */

    private final WebChromeClient _webChromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Every progress step refreshes both the bar and the arrows, so history changes from
            // links or redirects appear without a separate page-finished hook.
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };
}
