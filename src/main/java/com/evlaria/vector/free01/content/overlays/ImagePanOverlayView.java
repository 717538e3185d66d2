/*
 * Shows an overlay's image asset inside a two-dimensional scroll view that can pan and, when the
 * image is larger than the overlay bounds, zoom. The constructor injects dependencies, picks the
 * asset and initial viewport for the orientation, wraps the asset in a content view, works out
 * scale limits and a starting scroll position, and installs tap handling. setOverlayEnabled is the
 * one switch shared by the tap listener, the unfocus callback and the constructor: it either shows
 * the content and unlocks gestures, or hides it and snaps the view back to the initial viewport.
 * Lifecycle events are forwarded to the wrapped content view.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.AssetView;
import com.evlaria.vector.free01.content.CrossfadeView;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.ImagePanOverlay;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * A ContentView that displays a pannable image that fills the overlay bounds (as defined in the folio layout).
 * Single-tapping shows the overlay, and double-tapping or losing focus hides it.
 */
public class ImagePanOverlayView implements IOverlayView {
    /**
     * Filled by the injection call in the constructor and null before it; they must not be private
     * because the generated adapter assigns them directly.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    private final ImagePanOverlay _overlay;
    private final Article _article;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Whether zoom is allowed while shown; kept so setOverlayEnabled can restore it after hiding
     * turns scaling off.
     */
    private final boolean _scalingEnabled;
    /**
     * Scroll offsets that place the initial viewport, reapplied every time the overlay is hidden.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;


    public ImagePanOverlayView(Context context, final Article article, ImagePanOverlay overlay, Orientation orientation, final SignalFactory signalFactory) {
        // signalFactory is not checked and is passed on as given.
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Must come before the factories and utils below are used, since they are the injected
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        Asset asset;
        Rect initialViewport;

        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // With no viewport set, the whole asset is used, e.g. a 2000x1500 asset gives Rect(0,
            // 0, 2000, 1500).
            initialViewport = _overlay.landscapeInitialViewport != null ? _overlay.landscapeInitialViewport
                    : new Rect(0, 0, asset.size.width, asset.size.height);
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport != null ? _overlay.portraitInitialViewport
                    : new Rect(0, 0, asset.size.width, asset.size.height);
        } else {
            // Any orientation other than LANDSCAPE or PORTRAIT is rejected.
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }


        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset,
                    _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);

        } else if (asset instanceof PdfAsset) {
            // A PDF asset gets two AssetViews of the same asset, one from the general renderer and
            // one from rendererForPdfAsset with viewport load priority, combined in a
            // CrossfadeView.
            AssetView assetView = new AssetView(context, asset,
                    _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            AssetView viewportView = new AssetView(context, asset,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);

            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, assetView, viewportView, signalFactory, 200);

        } else {
            // Only raster and PDF assets are supported; any other subtype throws.
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }


        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                // Each proximity callback runs the base behaviour first and then forwards the same
                // event, keeping the wrapped content's lifecycle in step with the overlay.
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int offset, WindowLocation location) {
                super.onNear(offset, location);
                _contentView.getLifecycleDelegate().onNear(offset, location);
            }

            @Override
            public void onFar(int offset, WindowLocation location) {
                super.onFar(offset, location);
                _contentView.getLifecycleDelegate().onFar(offset, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // immediately hide the overlay on exit
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL whatever the wrapped content's own loading state is.
                return IContentLifecycle.ReadyState.FULL;
            }
        };


        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

        // calculate the ratio between the asset size and the overlay bounds
        float displaySx = overlayBounds.width();
        float displaySy = overlayBounds.height();
        // Example: a 2000x1500 asset in 500x500 bounds gives factorX 4 and factorY 3.
        float factorX = (float)asset.size.width / displaySx;
        float factorY = (float)asset.size.height / displaySy;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), factorX , overlayBounds.height(), factorY);

        // min scaling - at which one side of the image fits the overlay bounds exactly
        float minScalingFactor = Math.min(Math.max(displaySx / asset.size.width, displaySy / asset.size.height), 1);

        // the initial viewport fit scaling, never below min scaling
        float maxScalingFactor = Math.min(Math.max(Math.max(displaySx / initialViewport.width(), displaySy / initialViewport.height()), minScalingFactor), 1);

        // add the image to the scrollView - view dimensions values should be full requested image size
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));

        // scaling is only needed when the image can be scaled below its full size
        _scalingEnabled = minScalingFactor != 1;
        // Scaling stays off when the asset is no larger than the bounds along at least one axis,
        // since the inner max then reaches 1 and the clamp makes the minimum exactly 1.
        _scrollView.setScalingEnabled(_scalingEnabled);
        // Example with a 2000x1500 asset, 500x500 bounds and a 1000x1000 initial viewport: the
        // minimum is min(max(0.25, 0.333), 1) = 0.333 and the viewport fit is min(max(0.5, 0.333),
        // 1) = 0.5, so the limits run from 0.333 to 1 with 0.5 as the third argument.
        _scrollView.setScalingLimits(minScalingFactor, 1, maxScalingFactor, true);
        // turn off scrollview's own doubletap gesture; double-tap is handled by the gesture listener
        _scrollView.setDoubletapEnabled(false);

        // scroll position of the initial viewport
        _initialScrollX =  (int) (initialViewport.left + overlayBounds.width() * _overlay.anchorPoint.x * (maxScalingFactor - 1));
        // Each offset is the viewport corner plus bounds size times anchor times (scale - 1); e.g.
        // left 300, width 500, anchor x 0.5 and scale 0.5 give 300 + 500 * 0.5 * -0.5 = 175, and
        // the int cast truncates toward zero.
        _initialScrollY =  (int) (initialViewport.top + overlayBounds.height() * _overlay.anchorPoint.y * (maxScalingFactor - 1));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                boolean result = false;
                // A single tap acts only while the content is INVISIBLE, so taps on an overlay
                // that is already shown return false.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                boolean result = false;
                // A double tap acts only while the content is VISIBLE, so it never re-hides or
                // resets an overlay that is already hidden.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    result = true;
                }
                return result;
            }
        });

        // Starting hidden also applies the default scale and the initial scroll position.
        setOverlayEnabled(false);
    }

    /**
     * Showing only reveals the content and unlocks gestures, keeping the current position; hiding
     * locks gestures and resets scale and position, so each new show starts at the initial
     * viewport.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            // Restores the computed flag rather than true, so an image that cannot shrink stays
            // unzoomable.
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);

            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);

            // reset the offset when disabled
            _scrollView.setScaleToDefault();
            // Any running animation is ended first, then the view jumps to the offsets computed in
            // the constructor.
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() {
        // Returns the scroll view, not the wrapped content, so callers get the panning container.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type and memory estimate are taken from the wrapped content view alone.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return _contentView.getMemoryEstimate(lifecycleState);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
