/*
 * Lets the graph create WebViewClientFactory through its no-argument constructor; because the
 * class has no injected fields, no attach step is needed.
 */
package com.evlaria.vector.free01.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger-generated class for injecting references into WebViewClientFactory.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory>
{
    public WebViewClientFactory$$InjectAdapter()
    {
        // true marks the binding as singleton, matching the factory's @Singleton annotation.
        super("com.evlaria.vector.free01.webview.WebViewClientFactory", "members/com.evlaria.vector.free01.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory get()
    {
        return new WebViewClientFactory();
    }
}
