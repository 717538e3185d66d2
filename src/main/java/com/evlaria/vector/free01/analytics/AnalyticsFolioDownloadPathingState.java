/*
 * Lists the states a folio download passes through, each paired with the label returned by
 * toString. The four error labels are the same text as those in AnalyticsFolioDownloadErrorType.
 */
package com.evlaria.vector.free01.analytics;

public enum AnalyticsFolioDownloadPathingState
{
    USER_STARTED                ("user started"),
    PAUSED_BY_ERROR             ("paused by error"),
    PAUSED_BY_USER              ("user paused"),
    PAUSED_BY_DOWNLOAD          ("paused by another download"),
    FAILED                      ("terminated"),
    CANCELLED                   ("cancelled"),
    COMPLETED                   ("completed"),
    NETWORK_ERROR               ("Network Error"),
    DISK_ERROR                  ("Disk Space Error"),
    VIEWER_ERROR                ("Viewer Error"),
    FULFILLMENT_ERROR           ("Fulfillment Service Error");

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus)
    {
        _downloadStatus = downloadStatus;
    }

    @Override
    public String toString()
    {
        return _downloadStatus;
    }

    /**
     * Compares the text case-insensitively against each label in declaration order, so "USER
     * PAUSED" gives PAUSED_BY_USER. Null or unmatched text throws IllegalArgumentException instead
     * of returning null.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String text)
    {
        if (text != null)
        {
            for (AnalyticsFolioDownloadPathingState b : AnalyticsFolioDownloadPathingState.values())
            {
                if (text.equalsIgnoreCase(b.toString()))
                {
                    return b;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
