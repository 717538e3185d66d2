/*
 * Extends the stop monitor so that the first start cached for an overlay id also dispatches an
 * AUDIO_STARTED copy. When a monitored overlay stops, the base stop event goes out first and then
 * an AUDIO_STOPPED copy built from the same cached event.
 */
package com.evlaria.vector.free01.analytics.overlays.monitors;

import com.evlaria.vector.free01.analytics.TrackEvent;
import com.evlaria.vector.free01.analytics.TrackEventType;
import com.evlaria.vector.free01.signal.Signal;

/**
 * Tracks starts and end of audio overlays as well as normal overlays (for latter see base class)
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event) {
        // Must be checked before calling super, which adds the id to the map and would make this
        // always false afterwards.
        boolean overlayIdNotSeenBefore = !isOverlayMonitored(event.overlayName);
        
        super.monitorOverlayStarted(event);
        
        if (overlayIdNotSeenBefore) {
            TrackEvent audioStartedEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartedEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent event) {
        // Read before super removes the entry; afterwards the lookup would return null and no
        // audio stop would be sent.
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayId);
        
        super.dispatchOverlayStoppedEvent(overlayId, event);
        
        if (cachedEvent != null) {
            TrackEvent audioStoppedEvent = TrackEvent.duplicateEventWithAllProperties(cachedEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStoppedEvent);
        }
    }
}
