package com.evlaria.vector.free01.analytics.overlays;

import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.model.Article;

/**
 * Adds video-specific events on top of the generic tracker. A video start is reported once per
 * play session and re-armed by a stop, while pause, resume and stop are always reported with the
 * current position.
 */
public class VideoOverlayTracker extends OverlayTracker{

    /**
     * Starts true so the first trackVideoStart is sent; cleared after sending so repeated calls
     * before a stop are dropped.
     */
    private boolean _shouldSendVideoStart;
    
    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    public void trackVideoStart(int duration, int position) {
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, duration, position);
        }
    }

    public void trackVideoStop(int position) {
        // Re-arms the start flag so the next play after this stop is reported again.
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, position);
    }
    
    public void trackVideoPause(int position) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, position);
    }
    
    public void trackVideoResume(int position) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, position);
    }
}
