/*
 * Keeps track of overlays started on the current page so that matching stop events can be sent
 * when the reader leaves. Start and stop calls are routed by overlay type to one monitor per type,
 * all sharing the handler given to initWithHandler. Hyperlinks have no stop of their own: their
 * start events are kept and later re-sent as FOLIO_OVERLAY_STOP. A content view for a different
 * stack, or for a different screen in a horizontal layout, flushes the pending stops and records
 * the new position. App close and folio activity finishing flush the stops and also clear the
 * position.
 */
package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.analytics.overlays.monitors.AudioOverlayMonitor;
import com.evlaria.vector.free01.analytics.overlays.monitors.OverlayStopMonitor;
import com.evlaria.vector.free01.analytics.overlays.monitors.VideoOverlayMonitor;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor
{
    private Signal.Handler<TrackEvent> _handler = null;

    private OverlayStopMonitor _slideshowMonitor;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    private List<TrackEvent> _startOnlyOverlayEvents;
    private OverlayStopMonitor _audioMonitor;

    /**
     * Remembers the fulfillment id, stack and screen that pending overlay stops belong to.
     */
    private class FolioPosition
    {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent trackEvent)
        {
            // While no position is recorded the stored ids are null and equals returns false, so
            // the next content view is always treated as a move.
            return trackEvent.folioFulfillmentId.equals(folioFulfillmentId) && trackEvent.stackId.equals(stackId);
        }
        public boolean isSameScreenAs(TrackEvent trackEvent)
        {
            return trackEvent.screenId.equals(screenId) && isSameStackAs(trackEvent);
        }
        public void setPositionFrom(TrackEvent trackEvent)
        {
            folioFulfillmentId = trackEvent.folioFulfillmentId;
            stackId = trackEvent.stackId;
            screenId = trackEvent.screenId;
        }
        public void setPositionIfNeeded(TrackEvent trackEvent)
        {
            // Only the first start after a reset sets the position; later starts keep the position
            // that content views have set.
            if (folioFulfillmentId == null)
                setPositionFrom(trackEvent);
        }
    }
    private FolioPosition _currentPosition = new FolioPosition();

    @Inject public AnalyticsOverlayTrackingMonitor()
    {
    }
    /**
     * Must run before any other method, since the monitors and the start-only list are created
     * here. Later calls are ignored, so the first handler stays in place.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        if (_handler == null)
        {
            _handler = handler;

            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor()
    {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent trackEvent)
    {
        _currentPosition.setPositionIfNeeded(trackEvent);
        switch(trackEvent.overlayType)
        {
            case HYPERLINK:
                // Hyperlinks have no monitor and no stop event, so their starts are queued for
                // dispatchOverlayStoppedEvents.
                _startOnlyOverlayEvents.add(trackEvent);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(trackEvent);
                break;
        }
    }

    public void monitorOverlayStopped(TrackEvent trackEvent)
    {

        switch(trackEvent.overlayType)
        {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(trackEvent);
                break;
        }
    }

    public void monitorContentView(TrackEvent trackEvent)
    {
        // Vertical layouts flush only when the stack changes; horizontal layouts also flush on a
        // screen change within the same stack.
        if(!_currentPosition.isSameStackAs(trackEvent) || (trackEvent.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(trackEvent)))
        {
            dispatchOverlayStoppedEvents(trackEvent);
            _currentPosition.setPositionFrom(trackEvent);
        }
    }

    public void monitorAppClose(TrackEvent trackEvent)
    {
        dispatchOverlayStoppedEvents(trackEvent);
        // A new, empty position makes the next content view or overlay start record the position
        // from scratch.
        _currentPosition = new FolioPosition();
    }

    public void monitorFolioActivityIsFinishing(TrackEvent trackEvent)
    {
        dispatchOverlayStoppedEvents(trackEvent);
        _currentPosition = new FolioPosition();
    }

    private void dispatchOverlayStoppedEvents(TrackEvent trackEvent)
    {
        for(TrackEvent startOnlyEvent : _startOnlyOverlayEvents)
        {
            // Each cached hyperlink start is reused as its own stop event: its types are replaced
            // by FOLIO_OVERLAY_STOP, and network and orientation are copied from the current
            // event.
            startOnlyEvent.eventTypes.clear();
            startOnlyEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startOnlyEvent, trackEvent);
            _handler.onDispatch(startOnlyEvent);
        }
        _startOnlyOverlayEvents.clear();

        // Video overlays are not flushed here; their monitor is reached through
        // getVideoOverlayMonitor.
        _slideshowMonitor.dispatchOverlayStoppedEvents(trackEvent);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(trackEvent);
        _webMonitor.dispatchOverlayStoppedEvents(trackEvent);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(trackEvent);
        _audioMonitor.dispatchOverlayStoppedEvents(trackEvent);
    }

    public boolean isOverlayMonitored(TrackEvent trackEvent)
    {
        // Hyperlinks and any type not listed here give false.
        boolean result = false;
        switch(trackEvent.overlayType)
        {
            case VIDEO:
                result = _videoMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case SLIDESHOW:
                result = _slideshowMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case SCROLLABLE_FRAME:
                result = _scrollableFrameMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case WEBVIEW:
                result = _webMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case IMAGE_SEQUENCE:
                result = _imageSequenceMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
            case AUDIO:
                result = _audioMonitor.isOverlayMonitored(trackEvent.overlayName);
                break;
        }
        return result;
    }

    public boolean shouldSendOverlayStop(TrackEvent trackEvent)
    {
        // Starts at true, so hyperlinks and any other unlisted type always send a stop.
        boolean result = true;
        switch(trackEvent.overlayType)
        {
            case VIDEO:
                result = _videoMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
            case SLIDESHOW:
                result = _slideshowMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
            case SCROLLABLE_FRAME:
                result = _scrollableFrameMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
            case WEBVIEW:
                result = _webMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
            case IMAGE_SEQUENCE:
                result = _imageSequenceMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
            case AUDIO:
                result = _audioMonitor.shouldSendOverlayStop(trackEvent.overlayName);
                break;
        }
        return result;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent trackEvent)
    {
        EngagementType engagementType = null;
        switch(trackEvent.triggeringOverlayType)
        {
            // A hyperlink counts as user initiated only while its start is still queued with a
            // matching name. Otherwise the result stays null, as it does for unlisted types.
            case HYPERLINK:
                for(TrackEvent startOnlyEvent : _startOnlyOverlayEvents)
                {
                    if(startOnlyEvent.overlayName != null && startOnlyEvent.overlayName.equals(trackEvent.triggeringOverlayId))
                    {
                        engagementType = EngagementType.USER_INITIATED;
                        break;
                    }
                }
                break;
            case VIDEO:
                engagementType = _videoMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
            case SLIDESHOW:
                engagementType = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
            case SCROLLABLE_FRAME:
                engagementType = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
            case WEBVIEW:
                engagementType = _webMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
            case IMAGE_SEQUENCE:
                engagementType = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
            case AUDIO:
                engagementType = _audioMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
                break;
        }
        return engagementType;
    }
}
