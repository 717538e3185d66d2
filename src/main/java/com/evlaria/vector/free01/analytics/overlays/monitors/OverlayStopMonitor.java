/*
 * Caches the first start event per overlay name and, when that overlay stops, turns the cached
 * event into a FOLIO_OVERLAY_STOP and dispatches it to the handler. Network and orientation are
 * refreshed from the stopping event. dispatchOverlayStoppedEvents stops every cached overlay at
 * once. While the handler runs, shouldSendOverlayStop reports true for the id being stopped, so
 * code the handler reaches can tell this stop came from the monitor.
 */
package com.evlaria.vector.free01.analytics.overlays.monitors;

import com.evlaria.vector.free01.analytics.AnalyticsEventHelper;
import com.evlaria.vector.free01.analytics.EngagementType;
import com.evlaria.vector.free01.analytics.TrackEvent;
import com.evlaria.vector.free01.analytics.TrackEventType;
import com.evlaria.vector.free01.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor {
    
    protected Map<String, TrackEvent> _overlayStartEvents;
    protected Signal.Handler<TrackEvent> _handler;
    /**
     * Non-null only for the duration of the handler call in dispatchOverlayStoppedEvent.
     */
    private String _currentOverlayBeingStopped;
    
    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        this._handler = handler;
        this._overlayStartEvents = new HashMap<String, TrackEvent>();
    }
    
    public boolean isOverlayMonitored(String overlayId) {
        return _overlayStartEvents.containsKey(overlayId);
    }

    public boolean shouldSendOverlayStop(String currentOverlayId) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(currentOverlayId);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent event) {
        // Keys are copied to an array because each dispatch removes its entry; iterating the live
        // key set would throw ConcurrentModificationException.
        for (String overlayId : _overlayStartEvents.keySet().toArray(new String[0])) {
            dispatchOverlayStoppedEvent(overlayId, event);
        }
    }
    
    public void monitorOverlayStarted(TrackEvent event) {
        // Duplicate starts are ignored, so the first start event and its engagement type are the
        // ones kept.
        if (!isOverlayMonitored(event.overlayName)) {
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    public void monitorOverlayStopped(TrackEvent event) {
        if (isOverlayMonitored(event.overlayName)) {
            dispatchOverlayStoppedEvent(event.overlayName, event);
        }
    }

    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent event) {
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayId);
        if (cachedEvent == null) {
            return;
        }

        // The cached start event object is reused in place as the stop event rather than copied.
        cachedEvent.eventTypes.clear();
        cachedEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
        AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(cachedEvent, event);

        // Removing before dispatch means a stop for the same id raised from inside the handler
        // finds nothing and is not sent twice.
        _overlayStartEvents.remove(overlayId);
        _currentOverlayBeingStopped = overlayId;
        _handler.onDispatch(cachedEvent);
        _currentOverlayBeingStopped = null;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayId) {
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayId);
        // Null when no start has been cached for that id.
        return cachedEvent == null ? null : cachedEvent.engagementType;
    }

}
