package com.evlaria.vector.free01.analytics;

/**
 * Where a clicked URL is opened. toString returns the analytics label.
 */
public enum UrlDestination
{
    IN_DEVICE_BROWSER       ("In Device Browser"),
    IN_WEB_VIEWER           ("In Web Viewer");


    String _urlDestination;

    UrlDestination(String urlDestination)
    {
        _urlDestination = urlDestination;
    }

    @Override
    public String toString()
    {
        return _urlDestination;
    }

}
