/*
 * Shows a scrollable frame overlay as a ScrollView2D, builds its child overlays lazily from the
 * orientation's child definitions, and forwards lifecycle, scaling, layer and binding calls to
 * those children. The constructor injects services, sizes the scroll view and installs a lifecycle
 * delegate. The first onInView, onNear, onFar or onOutside call runs initializeChildOverlays,
 * which fills _children and the scroll view once, guarded by _isLoaded. A ContentReadyHandler over
 * those children then sets the delegate's ready state to FULL or NONE. Binding registration, layer
 * type and memory estimate only see children built so far, so before that first call they act on
 * an empty list.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.ContentReadyHandler;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.IBindableOverlayView;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.ScrollableFrameOverlay;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.view.ScrollView2D;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame whose child overlays scroll inside a ScrollView2D, along the axes the overlay allows. The
 * scrollable area is the overlay's scrollable bounds for the orientation; the children are placed
 * by their bounds within it, and are made on the first lifecycle call, as StateView does.
 */
public class ScrollableFrameOverlayView implements IBindableOverlayView, IScalableContent {
    /**
     * These are filled by the application graph's inject call at the top of the constructor, and
     * are null before it.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject OverlayFactory _overlayFactory;
    @Inject ThreadUtils _threadUtils;

    private final Context _context;
    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final ScrollView2D _scrollView;
    /**
     * The frame's own bounds for the orientation. Only its width and height are used, in
     * setScalingFactor.
     */
    private final Rect _frameBounds;
    /**
     * The area the children are laid out in, in the same coordinates as the child bounds. Its size
     * becomes the scroll view's content size, and its origin is subtracted from each child's
     * position.
     */
    private final Rect _scrollableBounds;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    /**
     * Filled once in initializeChildOverlays and never cleared. Every forwarding method iterates
     * it, so each of them sees an empty list until the first initializing lifecycle call.
     */
    private final List<IContent> _children = new ArrayList<IContent>();
    /**
     * Set on the first initializeChildOverlays call and never reset, so any later call adds
     * nothing.
     */
    private boolean _isLoaded = false;
    /**
     * Held here because the children's ready signals keep their handlers only weakly.
     */
    private ContentReadyHandler _readyHandler = null;

    /**
     * Keeps the children's data (a button's pressed state, a state shown) while this frame lives.
     */
    private final IOverlayDataStore _childDataStore = new IOverlayDataStore() {
        // Keyed by the child's Overlay model object, so each overlay has one entry and a second
        // store replaces the earlier value.
        private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

        @Override
        public Object retrieveDataForOverlay(final Overlay overlay) {
            return _data.get(overlay);
        }

        @Override
        public void storeDataForOverlay(final Overlay overlay, final Object value) {
            _data.put(overlay, value);
        }
    };

    public ScrollableFrameOverlayView(final Context context, final Article article, final ScrollableFrameOverlay overlay,
            final Orientation orientation, final SignalFactory signalFactory) {
        // Injection comes first: the view factory is used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        _frameBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        // Chosen straight from the model by orientation, unlike _frameBounds, which is computed
        // through FolioViewUtils.
        _scrollableBounds = orientation == Orientation.PORTRAIT ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        // The content size is the scrollable area's width and height with no snapping and 1f for
        // each axis. For example, a 1200 by 800 scrollable area gives 1200 by 800 of scrollable
        // content.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _scrollableBounds.width(), 1f, _scrollableBounds.height(), 1f);
        // Pinch scaling and double-tap are turned off, so the user can only scroll. Scale reaches
        // the view only through setScalingFactor.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // A scroll bar shows only when indicators are on and that axis may scroll.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);

        // The delegate is given this view and null. Each override calls super first, so the
        // frame's own state changes before the children's. The four positional callbacks build the
        // children before forwarding, so whichever arrives first creates them. Exit far, focus and
        // unfocus only forward to children that already exist.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int offset, final WindowLocation location) {
                super.onNear(offset, location);
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onNear(offset, location);
                }
            }

            @Override
            public void onFar(final int offset, final WindowLocation location) {
                super.onFar(offset, location);
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFar(offset, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                initializeChildOverlays();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };
    }

    /**
     * Children sit at their bounds less the scrollable area's origin, which may lie left of or
     * above the frame; the frame's own origin is scrolled into view.
     */
    private synchronized void initializeChildOverlays() {
        // The method is synchronized, so the check and set of the flag happen under this object's
        // lock and two threads cannot both build the children.
        if (!_isLoaded) {
            _isLoaded = true;
            final List<Overlay> childDefinitions = _orientation == Orientation.PORTRAIT ? _overlay.portraitChildren : _overlay.landscapeChildren;
            for (final Overlay childDefinition : childDefinitions) {
                // Each child shares this frame's data store. A null result skips that definition,
                // so _children can be shorter than the definition list.
                final IOverlayView child = _overlayFactory.contentForOverlay(_context, _article, childDefinition, _childDataStore, _orientation);
                if (child != null) {
                    _children.add(child);
                    final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childDefinition, _orientation);
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                    // Margins are measured from the scrollable area's origin. For example, with
                    // scrollable bounds starting at (-100, -50) and a child at (20, 30), the
                    // margins are 120 and 80.
                    layoutParams.leftMargin = bounds.left - _scrollableBounds.left;
                    layoutParams.topMargin = bounds.top - _scrollableBounds.top;
                    _scrollView.addView(child.getView(), layoutParams);
                }
            }
            // With that same scrollable origin of (-100, -50), this passes (100, 50), which is
            // where the frame's own origin sits in the content.
            _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);

            // With no children this is ready at once.
            _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(final Object key) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(final Object key) {
                    // When the handler hides the content, the frame drops to NONE, so the frame's
                    // ready state follows its children's.
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    // IScalableContent: the scroll view draws the content at the page's scale.

    /**
     * The scroll view is handed the frame's size at this scale as its viewport until it is laid
     * out.
     */
    @Override
    public void setScalingFactor(final float initialScale, final float currentScale, final Rect unscaledViewportRect, final boolean isForceSet) {
        // The unscaledViewportRect argument is not used here. For example, a 300 by 200 frame at a
        // current scale of 1.5 gives a 450 by 300 viewport.
        final Rect frameViewport = new Rect(0, 0, Math.round(_frameBounds.width() * currentScale), Math.round(_frameBounds.height() * currentScale));
        _scrollView.setScalingFactor(initialScale, currentScale, frameViewport, isForceSet);
    }

    @Override
    public void setViewportWhenScaled(final Rect unscaledViewportRect, final boolean isForceSet) {
        // The rect is passed through unchanged, whereas setScalingFactor replaces it with the
        // frame's scaled size.
        _scrollView.setViewportWhenScaled(unscaledViewportRect, isForceSet);
    }

    // IBindableOverlayView

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean first) {
        // A frame has no attribute that a match sets.
    }

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService overlayBindingActionService) {
        // Each child came from OverlayFactory.contentForOverlay, which returns IOverlayView, so
        // the cast holds for every entry. Each child is registered with its article, model and
        // view.
        for (final IContent child : _children) {
            final IOverlayView overlayView = (IOverlayView) child;
            overlayBindingActionService.registerOverlay(overlayView.getArticle(), overlayView.getData(), overlayView.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService overlayBindingActionService) {
        for (final IContent child : _children) {
            final IOverlayView overlayView = (IOverlayView) child;
            // Unregisters by article and model only. The children stay in _children and in the
            // scroll view.
            overlayBindingActionService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
        }
    }

    // IOverlayView

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // The result is true if any child accepted the layer type. Because |= always evaluates its
        // right side, every child is called. An empty list gives false, and only the children are
        // asked, not the scroll view.
        boolean isSet = false;
        for (final IContent child : _children) {
            isSet |= child.setLayerType(layerType);
        }
        return isSet;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // The estimate is the sum of the children's estimates for the given state. The frame adds
        // nothing of its own, so the result is 0 before the children exist.
        int estimate = 0;
        for (final IContent child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }
}
