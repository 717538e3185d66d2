/*
 * Mutable record of one analytics event, with fields grouped as application, folio, overlay,
 * commerce, activity and custom values. The two static copy methods build a new event of another
 * type from an existing one, copying either the application group only or every field.
 */
package com.evlaria.vector.free01.analytics;

import android.app.Activity;

import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;

import java.util.ArrayList;
import java.util.List;

/**
 * One analytics event. TrackerService fills the fields; the tracker and the monitors read them.
 * The first of eventTypes is the event's own type; more may follow (content view adds ad or edit
 * view).
 */
public class TrackEvent
{
    /**
     * Never empty once constructed, since the constructor adds the given type; getName and
     * OmnitureTracker's dispatch read index 0.
     */
    public List<TrackEventType> eventTypes = new ArrayList<TrackEventType>();

    /**
     * Application properties; together with network status and orientation below, they are the
     * only fields duplicateEventWithBasicProperties copies.
     */
    public String publicationId;
    public String segmentId;
    public String visitorId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    public AnalyticsMarketPlace marketplace;
    public AnalyticsMarketPlace distributionChannel;
    public ViewerType viewerType;
    public String currencyCode;
    public String charSet;
    /**
     * reportSuiteId and trackerServer go into the host and path of the hit URL that
     * OmnitureTracker requests.
     */
    public String reportSuiteId;
    public String trackerServer;
    /**
     * When this is OFFLINE, OmnitureTracker queues the event if its type is persisted and drops it
     * otherwise. Any other value, null included, sends the queued events first.
     */
    public NetworkStatus networkStatus;
    public AnalyticsOrientation orientation;

    /**
     * Folio properties, copied only by duplicateEventWithAllProperties.
     */
    public String stackId;
    public String screenId;
    public String folioFulfillmentId;
    public String folioName;
    public String subscriberId;
    public String subscriberType;
    public PurchaseType purchaseType;
    public String contentTitle;
    public String adTitle;
    public String stackTitle;
    public LayoutType folioLayoutType;
    public SupportedOrientations folioSupportedOrientations;

    public String overlayName;
    public OverlayType overlayType;
    /**
     * OmnitureTracker replaces this on an overlay start that has a triggering overlay type, when
     * the overlay monitor knows that overlay's engagement type.
     */
    public EngagementType engagementType;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    public int videoLength;
    public int videoOffset;

    public String productId;
    public String price;
    /**
     * Defaults to 1; the basic copy keeps this default rather than the source's count.
     */
    public int units = 1;
    public String url;
    public UrlDestination urlDestination;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;

    public Activity activity;
    public String activityClassName;
    /**
     * OmnitureTracker passes a destroyed FolioActivity to the overlay monitor only when this is
     * false, so a destroy during a configuration change is not reported as finishing.
     */
    public boolean isChangingConfigurations;

    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;

    public TrackEvent(TrackEventType eventType)
    {
        eventTypes.add(eventType);
    }

    /** The page name of the event's own (first) type. */
    public String getName()
    {
        return eventTypes.get(0).getEventName();
    }

    /**
     * A new event of the given type with the application properties, network status and
     * orientation of the given one.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType eventType)
    {
        // The copy's eventTypes holds only the given type; extra types of the source, such as an
        // ad view added to a content view, are not carried over.
        TrackEvent copy = new TrackEvent(eventType);
        copy.publicationId = event.publicationId;
        copy.segmentId = event.segmentId;
        copy.visitorId = event.visitorId;
        copy.viewerVersion = event.viewerVersion;
        copy.applicationVersion = event.applicationVersion;
        copy.osVersion = event.osVersion;
        copy.marketplace = event.marketplace;
        copy.distributionChannel = event.distributionChannel;
        copy.viewerType = event.viewerType;
        copy.currencyCode = event.currencyCode;
        copy.charSet = event.charSet;
        copy.reportSuiteId = event.reportSuiteId;
        copy.trackerServer = event.trackerServer;
        copy.networkStatus = event.networkStatus;
        // Every field not copied keeps its declared default: null, 0 or false, and units 1.
        copy.orientation = event.orientation;
        return copy;
    }

    /** A new event of the given type with every property of the given one. */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType eventType)
    {
        // Starts from the basic copy, then adds the remaining fields. References are shared, so
        // both events point to the same Activity, enums and strings.
        TrackEvent copy = duplicateEventWithBasicProperties(event, eventType);
        copy.stackId = event.stackId;
        copy.screenId = event.screenId;
        copy.folioFulfillmentId = event.folioFulfillmentId;
        copy.folioName = event.folioName;
        copy.subscriberId = event.subscriberId;
        copy.subscriberType = event.subscriberType;
        copy.purchaseType = event.purchaseType;
        copy.contentTitle = event.contentTitle;
        copy.adTitle = event.adTitle;
        copy.stackTitle = event.stackTitle;
        copy.folioLayoutType = event.folioLayoutType;
        copy.folioSupportedOrientations = event.folioSupportedOrientations;
        copy.overlayName = event.overlayName;
        copy.overlayType = event.overlayType;
        copy.engagementType = event.engagementType;
        copy.triggeringOverlayId = event.triggeringOverlayId;
        copy.triggeringOverlayType = event.triggeringOverlayType;
        copy.videoLength = event.videoLength;
        copy.videoOffset = event.videoOffset;
        copy.productId = event.productId;
        copy.price = event.price;
        copy.units = event.units;
        copy.url = event.url;
        copy.urlDestination = event.urlDestination;
        copy.errorType = event.errorType;
        copy.downloadState = event.downloadState;
        copy.activity = event.activity;
        copy.activityClassName = event.activityClassName;
        copy.isChangingConfigurations = event.isChangingConfigurations;
        copy.custom1 = event.custom1;
        copy.custom2 = event.custom2;
        copy.custom3 = event.custom3;
        copy.custom4 = event.custom4;
        copy.custom5 = event.custom5;
        copy.custom6 = event.custom6;
        copy.custom7 = event.custom7;
        copy.custom8 = event.custom8;
        copy.custom9 = event.custom9;
        copy.custom10 = event.custom10;
        return copy;
    }
}
