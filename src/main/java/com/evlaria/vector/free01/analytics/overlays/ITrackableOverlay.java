package com.evlaria.vector.free01.analytics.overlays;

/**
 * Contract for overlay views that support analytics by tracking themselves.
 */
public interface ITrackableOverlay {
    
    /**
     * Gives access to the tracker of the overlay, so that the trackers of greater-scoped overlays
     * can register themselves as parents of the lower ones.
     */
    OverlayTracker getTracker(); 
}
