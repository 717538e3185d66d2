package com.evlaria.vector.free01;

/**
 * Shows the page given in the "url" extra in the in-app browser.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
