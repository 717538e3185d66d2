/*
 * Wraps the base tracker with a flag so that repeated start calls report only one start until a
 * stop is tracked. A stop is forwarded only when a start was tracked before it, and the flag can
 * be read or forced from outside.
 */
package com.evlaria.vector.free01.analytics.overlays;

import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.model.Article;

/**
 * Like its base class, but makes sure start is only tracked once until the overlay is stopped.
 */
public class OverlayStartTracker extends OverlayTracker {

    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
        super(overlay, article, type);
    }
    
    
    @Override
    public void trackStart(boolean autoStarted) {
        if (!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(autoStarted);
        }
    }
    
    @Override
    public void trackStop() {
        // Without a preceding tracked start, stop is ignored, so the parent's stop event is never
        // sent unpaired.
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    public void setStartAlreadyTracked(boolean startAlreadyTracked) {
        this._isStartAlreadyTracked = startAlreadyTracked;
    }
    
}
