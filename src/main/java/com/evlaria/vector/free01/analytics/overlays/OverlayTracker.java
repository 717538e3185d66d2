/*
 * Records an overlay's name, type, article index and screen position, then reports view, start and
 * stop events through the injected TrackerService. Trackers form a chain through setParent: a
 * user-initiated start reports itself and then climbs every ancestor, each reporting a start that
 * names the inner overlay that triggered it. Auto-started starts stay local. A tracker with own
 * tracking disabled reports nothing itself but still forwards starts up the chain.
 */
package com.evlaria.vector.free01.analytics.overlays;

import android.graphics.Rect;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.EngagementType;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.model.Article;

import javax.inject.Inject;

/**
 * Generic overlay tracker that tracks start/stop and the overlay hierarchy.
 * This is to be used as a base class for more specific overlay trackers.
 */
public class OverlayTracker {
    
    @Inject
    protected TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;
    
    /**
     * When false, only the reporting calls are skipped; parent forwarding still happens.
     */
    protected boolean _ownTrackingEnabled;
    protected int _screenIndex;
    protected int _stackIndex;
    protected String _overlayName;
    protected OverlayType _overlayType;
    /**
     * Null for a top-level overlay, which ends the upward propagation.
     */
    protected OverlayTracker _parent;

    public OverlayTracker(Overlay overlay, Article article, OverlayType type) {
        this._overlayName = overlay.id;
        this._overlayType = type;
        this._ownTrackingEnabled = true;
        this._stackIndex = article.getIndex();
        
        // Injection must happen before computeScreenIndex, which reads _folioViewUtils; reversing
        // these two lines would leave that field null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._screenIndex = computeScreenIndex(overlay, article);
    }
    
    /**
     * Returns 0 for smooth-scrolling articles, -1 when the overlay bounds are unknown, and
     * otherwise the page the overlay's center falls on.
     */
    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex = 0;
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                // -1 marks an unknown position rather than a real screen.
                screenIndex = -1;
            } else {
                // Integer division picks the page: in a horizontal layout 1024 wide, an overlay
                // centered at x=2500 gives 2500/1024 = 2, the third screen.
                screenIndex = (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL) ?
                        overlayBounds.centerY() / folioDimension.height : overlayBounds.centerX() / folioDimension.width;
            }
        }
        
        return screenIndex;
    }
    
    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Recurses to the root, so every ancestor with own tracking enabled reports a user-initiated
     * start carrying the original inner overlay's name and type.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName, OverlayType triggeringOverlayType) {
        doOwnTrackStart(false, triggeringOverlayName, triggeringOverlayType);

        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * @param autoStarted Specifies if the event is automatically triggered rather than user-initiated
     */
    public void trackStart(boolean autoStarted) {
        doOwnTrackStart(autoStarted, null, null);

        // Only user-initiated starts propagate; an auto start is not credited to ancestors.
        if (_parent != null && !autoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean autoStarted, String triggeringOverlayName, OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(
                    _overlayName,
                    _overlayType,
                    _stackIndex,
                    _screenIndex,
                    autoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
                    triggeringOverlayName,
                    triggeringOverlayType);
        }
    }
    
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }
    
    /**
     * This is for inner overlays to register their parent so that they can notify their parents of user-initiated starts
     */
    public void setParent(OverlayTracker parent) {
        this._parent = parent;
    }

    /**
     * With own tracking disabled, this tracker only acts as a bridge between lower-scoped overlays and ancestor overlays up in the overlay hierarchy tree.
     */
    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        this._ownTrackingEnabled = ownTrackingEnabled;
    }
    
}
