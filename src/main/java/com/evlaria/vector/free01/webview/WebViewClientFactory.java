package com.evlaria.vector.free01.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One factory is shared, but each createInAppBrowserClient call returns a new client.
 */
@Singleton
public class WebViewClientFactory
{
    @Inject
    public WebViewClientFactory()
    {}

    /**
     * Constructs a default {@link InAppBrowserClient}.
     *
     * @return {@link InAppBrowserClient}
     */
    public InAppBrowserClient createInAppBrowserClient()
    {
        return new InAppBrowserClient();
    }
}
