package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives every TrackEvent on the TrackerService thread. Activity events go to the app start/close
 * monitor and folio events to the overlay monitor; both dispatch what they derive back to this
 * tracker. Each event that is sent becomes one image-request hit to the event's tracker server.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent>
{
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    private final HttpUtils _httpUtils;

    /**
     * Events raised while offline whose type AnalyticsEventHelper.isPersistedData accepts. They
     * are sent, oldest first, before the next event raised while online.
     */
    private final List<TrackEvent> _offlineEvents = new LinkedList<TrackEvent>();

    @Inject
    public OmnitureTracker(AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayTrackingMonitor, HttpUtils httpUtils)
    {
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayTrackingMonitor = overlayTrackingMonitor;
        _httpUtils = httpUtils;

        _appStartCloseMonitor.initWithHandler(this);
        _overlayTrackingMonitor.initWithHandler(this);
    }

    @Override
    public void onDispatch(TrackEvent event)
    {
        switch (event.eventTypes.get(0))
        {
            // Activity events only feed the app monitor, which dispatches APP_START, APP_INSTALL
            // and APP_CLOSE back here.
            case ACTIVITY_START:
                _appStartCloseMonitor.monitorActivityStarted(event);
                break;
            case ACTIVITY_STOP:
                _appStartCloseMonitor.monitorActivityStopped(event);
                break;
            case ACTIVITY_DESTROYED:
                if ("folioview.FolioActivity".equals(event.activityClassName) && !event.isChangingConfigurations)
                    _overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
                break;
            case ACTIVITY_PAUSE:
            case ACTIVITY_RESUME:
                break;
            case APP_CLOSE:
                // The stops of overlays still running go out before the close.
                _overlayTrackingMonitor.monitorAppClose(event);
                send(event);
                break;
            case FOLIO_CONTENT_VIEW:
                _overlayTrackingMonitor.monitorContentView(event);
                send(event);
                break;
            case FOLIO_OVERLAY_START:
                if (event.triggeringOverlayType != null)
                {
                    EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
                    if (engagementType != null)
                        event.engagementType = engagementType;
                }
                _overlayTrackingMonitor.monitorOverlayStarted(event);
                send(event);
                break;
            case FOLIO_OVERLAY_STOP:
                // A stop the overlay monitor dispatches itself is sent; any other stop goes to the
                // monitor, which sends the stop built from the overlay's start, if it saw one.
                if (_overlayTrackingMonitor.shouldSendOverlayStop(event))
                    send(event);
                else
                    _overlayTrackingMonitor.monitorOverlayStopped(event);
                break;
            case FOLIO_VIDEO_START:
            case FOLIO_VIDEO_STOP:
            case FOLIO_VIDEO_PAUSE:
            case FOLIO_VIDEO_RESUME:
                send(_overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
                break;
            default:
                send(event);
                break;
        }
    }

    private void send(TrackEvent event)
    {
        if (event.networkStatus == NetworkStatus.OFFLINE)
        {
            if (AnalyticsEventHelper.isPersistedData(event.eventTypes.get(0).getCode()))
                _offlineEvents.add(event);
            else
                DpsLog.d(DpsLogCategory.ANALYTICS, "Offline, dropping event %s", event.getName());
            return;
        }

        while (!_offlineEvents.isEmpty())
            sendHit(_offlineEvents.remove(0));

        sendHit(event);
    }

    /**
     * GET http://{trackerServer}/b/ss/{reportSuiteId}/1/{viewerVersion}/s{time} with the page name,
     * event context and products of the event as query parameters.
     */
    private void sendHit(TrackEvent event)
    {
        String url = "http://" + event.trackerServer + "/b/ss/" + event.reportSuiteId + "/1/" + event.viewerVersion + "/s" + System.currentTimeMillis();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("vid", event.visitorId));
        params.add(new BasicNameValuePair("ce", event.charSet));
        params.add(new BasicNameValuePair("cc", event.currencyCode));
        params.add(new BasicNameValuePair("pageName", AnalyticsEventHelper.getOmniturePageName(event)));
        params.add(new BasicNameValuePair("eventContext", AnalyticsEventHelper.getEventContext(event)));
        String products = AnalyticsEventHelper.getProductsString(event);
        if (products != null)
            params.add(new BasicNameValuePair("products", products));

        HttpURLConnection connection = null;
        try
        {
            connection = _httpUtils.createConnection(url, params);
            if (connection != null)
            {
                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode))
                    DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking hit sent: %s", connection.getURL());
                else
                    DpsLog.e(DpsLogCategory.ANALYTICS, "Tracking hit failed with response code %d: %s", responseCode, connection.getURL());
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, e, "Error while sending tracking hit %s", event.getName());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
