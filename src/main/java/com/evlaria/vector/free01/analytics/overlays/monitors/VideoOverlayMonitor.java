/*
 * Uses the cached start events of video overlays in two ways. It copies the start's engagement
 * type onto later video events, and it turns the cached start event into a milestone event of a
 * given type.
 */
package com.evlaria.vector.free01.analytics.overlays.monitors;

import com.evlaria.vector.free01.analytics.AnalyticsEventHelper;
import com.evlaria.vector.free01.analytics.TrackEvent;
import com.evlaria.vector.free01.analytics.TrackEventType;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * Mutates and returns the same event; non-video events or videos without a cached start pass
     * through unchanged.
     */
    public TrackEvent updateEventFromStart(TrackEvent event) {
        if (event.overlayType == OverlayType.VIDEO 
                && _overlayStartEvents.containsKey(event.overlayName)) {
            event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;
        }
        
        return event;
    }

    /**
     * Returns the cached start object itself with its event types replaced, so a later stop
     * dispatch rewrites the same object again.
     */
    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType eventType) {
        if (!_overlayStartEvents.containsKey(overlayId)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
            // Callers must handle null when no start was cached for the id.
            return null;
        }

        TrackEvent cachedEvent = _overlayStartEvents.get(overlayId);
        cachedEvent.eventTypes.clear();
        cachedEvent.eventTypes.add(eventType);
        AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(cachedEvent, cachedEvent);
        return cachedEvent;
    }
    
}
