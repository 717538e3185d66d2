/*
 * Maps each folio download error kind to the label string that toString returns for analytics.
 */
package com.evlaria.vector.free01.analytics;

public enum AnalyticsFolioDownloadErrorType
{
    NETWORK_ERROR               ("Network Error"),
    DISK_ERROR                  ("Disk Space Error"),
    VIEWER_ERROR                ("Viewer Error"),
    FULFILLMENT_ERROR           ("Fulfillment Service Error");


    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType)
    {
        _errorType = errorType;
    }

    @Override
    public String toString()
    {
        return _errorType;
    }

}
