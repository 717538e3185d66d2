/*
 * Fixed set of analytics event kinds, each with an explicit numeric code and two names.
 * OmnitureTracker switches on the first type of every TrackEvent to decide whether it is
 * monitored, sent or both, and the code decides whether an offline event is kept.
 */
package com.evlaria.vector.free01.analytics;

/**
 * The kinds of analytics event. Each has a code (the one AnalyticsEventHelper.isPersistedData
 * reads), a page name and a short name for the event context.
 */
public enum TrackEventType
{
    /**
     * Codes run from 1 to 42 in declaration order, so each equals ordinal() + 1. They are stored
     * explicitly, so reordering constants leaves the codes unchanged, and a new constant needs an
     * unused code.
     */
    ANALYTICS_ENABLED                   (1,  "Analytics Enabled",           "Enabled"),
    APP_INSTALL                         (2,  "App Install",                 "Install"),
    APP_START                           (3,  "App Start",                   "AppStart"),
    ACTIVITY_START                      (4,  "Activity Start",              "ActStart"),
    ACTIVITY_PAUSE                      (5,  "Activity Pause",              "ActPause"),
    ACTIVITY_RESUME                     (6,  "Activity Resume",             "ActResume"),
    ACTIVITY_STOP                       (7,  "Activity Stop",               "ActStop"),
    ACTIVITY_DESTROYED                  (8,  "Activity Destroyed",          "ActDestroy"),
    APP_URL_CLICK                       (9,  "App URL Click",               "AppUrl"),
    FOLIO_DOWNLOAD_START                (10, "Folio Download Start",        "DlStart"),
    FOLIO_DOWNLOAD_RESUME               (11, "Folio Download Resume",       "DlResume"),
    FOLIO_DOWNLOAD_PAUSE                (12, "Folio Download Pause",        "DlPause"),
    FOLIO_DOWNLOAD_CANCEL               (13, "Folio Download Cancel",       "DlCancel"),
    FOLIO_DOWNLOAD_COMPLETE             (14, "Folio Download Complete",     "DlComplete"),
    FOLIO_DOWNLOAD_FAIL                 (15, "Folio Download Fail",         "DlFail"),
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR    (16, "Folio Download Error",        "DlError"),
    FOLIO_PURCHASE_START                (17, "Folio Purchase Start",        "BuyStart"),
    FOLIO_CONTENT_VIEW                  (18, "Folio Content View",          "View"),
    FOLIO_AD_VIEW                       (19, "Folio Ad View",               "AdView"),
    FOLIO_EDIT_VIEW                     (20, "Folio Edit View",             "EditView"),
    FOLIO_PURCHASE_COMPLETE             (21, "Folio Purchase Complete",     "BuyDone"),
    FOLIO_URL_CLICK                     (22, "Folio URL Click",             "FolioUrl"),
    AUDIO_STARTED                       (23, "Audio Start",                 "AudioStart"),
    AUDIO_STOPPED                       (24, "Audio Stop",                  "AudioStop"),
    FOLIO_ARTICLE_END_REACHED           (25, "Folio Article End Reached",   "ArticleEnd"),
    FOLIO_VIDEO_PAUSE                   (26, "Folio Video Pause",           "VidPause"),
    FOLIO_VIDEO_RESUME                  (27, "Folio Video Resume",          "VidResume"),
    FOLIO_VIDEO_STOP                    (28, "Folio Video Stop",            "VidStop"),
    FOLIO_OVERLAY_STOP                  (29, "Folio Overlay Stop",          "OvlStop"),
    FOLIO_OVERLAY_START                 (30, "Folio Overlay Start",         "OvlStart"),
    /**
     * Custom events 1 and 2 take codes 31 and 32 and the rest 34 to 41; code 33 between them
     * belongs to FOLIO_VIDEO_START.
     */
    CUSTOM_EVENT1                       (31, "Custom Event 1",              "Custom1"),
    CUSTOM_EVENT2                       (32, "Custom Event 2",              "Custom2"),
    FOLIO_VIDEO_START                   (33, "Folio Video Start",           "VidStart"),
    CUSTOM_EVENT3                       (34, "Custom Event 3",              "Custom3"),
    CUSTOM_EVENT4                       (35, "Custom Event 4",              "Custom4"),
    CUSTOM_EVENT5                       (36, "Custom Event 5",              "Custom5"),
    CUSTOM_EVENT6                       (37, "Custom Event 6",              "Custom6"),
    CUSTOM_EVENT7                       (38, "Custom Event 7",              "Custom7"),
    CUSTOM_EVENT8                       (39, "Custom Event 8",              "Custom8"),
    CUSTOM_EVENT9                       (40, "Custom Event 9",              "Custom9"),
    CUSTOM_EVENT10                      (41, "Custom Event 10",             "Custom10"),
    /**
     * The app start/close monitor dispatches this back to OmnitureTracker, which lets the overlay
     * monitor send the stops of running overlays before sending the close.
     */
    APP_CLOSE                           (42, "App Close",                   "AppClose");


    int _code;
    String _eventName;
    String _shortEventName;

    TrackEventType(int code, String eventName, String shortEventName)
    {
        _code = code;
        _eventName = eventName;
        _shortEventName = shortEventName;
    }

    /**
     * The event's code. Those that AnalyticsEventHelper.isPersistedData accepts (app install,
     * start and close, content view, article end, overlay start, video start) are kept while
     * offline.
     */
    public int getCode()
    {
        return _code;
    }

    /** The page name of the event. */
    public String getEventName()
    {
        // TrackEvent.getName returns this for the event's first type, so it is the name in
        // OmnitureTracker's log lines.
        return _eventName;
    }

    /** At most 10 UTF-8 bytes. */
    public String getShortEventName()
    {
        // All short names are ASCII, so bytes equal characters. The longest, such as "DlComplete"
        // and "ArticleEnd", are exactly 10, so a new short name must not exceed 10 characters.
        return _shortEventName;
    }

    /**
     * True for the folio and audio events, which carry the current folio's properties.
     */
    public static boolean isFolioRelatedEvent(TrackEventType eventType)
    {
        // Tests the constant's name, not its code, so renaming a constant changes the result.
        // FOLIO_AD_VIEW and AUDIO_STOPPED give true, while APP_URL_CLICK and CUSTOM_EVENT1 give
        // false.
        return eventType.name().startsWith("FOLIO_") || eventType.name().startsWith("AUDIO_");
    }

}
