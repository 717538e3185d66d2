/*
 * Holds one state of a multi-state overlay as a view group whose children are the overlay views
 * defined for that state in the current orientation. The children are created lazily on the first
 * onInView, onNear, onFar or onOutside the lifecycle delegate receives, and lifecycle events are
 * then relayed to them. Ready handlers keep the children hidden behind one shared blocker until
 * they are ready and report this view's own readiness. Layout params keep each child's canonical
 * bounds, and measure and layout multiply them by the current scaling factor, which is passed down
 * to scalable children when it changes.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.ContentReadyHandler;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a complete state for MultiStateOverlayView. Has a source Overlay, and its children are
 * the source Overlay's children.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    private final Article                              _article;
    private final MultiStateOverlay.State                 _overlay;
    private final Orientation                          _orientation;

    OverlayFactory                                     _overlayFactory;
    FolioViewUtils                                     _folioViewUtils;
    ThreadUtils                                        _threadUtils;

    private final ContentLifecycleDelegate             _lifecycleDelegate;
    private final OverlayTracker                       _parentTracker;
    /**
     * Holds the overlay views added in initializeChildOverlays; the list object itself is also the
     * visibility blocker key shared by all children.
     */
    private final List<IContent>                       _children;
    /**
     * The anchor, factor and viewport last set are kept here so that children added later through
     * addView receive the same scaling.
     */
    private float                                      _anchorScalingFactor   = 1f;
    private float                                      _scalingFactor         = 1f;
    private Rect                                       _childViewport         = null;
    /**
     * Ensures the children are built at most once per instance.
     */
    private boolean                                    _isLoaded              = false;
    private ContentReadyHandler                        _partialReadyHandler   = null;
    private ContentReadyHandler                        _fullReadyHandler      = null;

    /**
     * The store is captured by the delegate callbacks below and is only read when the children are
     * first built.
     */
    StateView(final Context context, final Article article, final MultiStateOverlay.State overlay,
            final IOverlayDataStore store, final Orientation orientation, final OverlayFactory overlayFactory, final FolioViewUtils folioViewUtils,
            final ThreadUtils threadUtils, final OverlayTracker parentTracker, final SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;

        _parentTracker = parentTracker;

        _children = new ArrayList<IContent>();

        // Each overridden callback runs the base behaviour first, then builds the children if
        // needed and relays the event to them.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int offset, final WindowLocation windowLocation) {
                super.onNear(offset, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", offset, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onNear(offset, windowLocation);
                }
            }

            @Override
            public void onFar(final int offset, final WindowLocation windowLocation) {
                super.onFar(offset, windowLocation);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", offset, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFar(offset, windowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            // Exit-far, focus and unfocus only relay to existing children and do not build them,
            // so before any load event they reach no one.
            @Override
            public void onExitFar() {
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (final IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            // VISIBLE and INVISIBLE lift or add a blocker keyed on this view on every child, so
            // the children follow the state's visibility; any other value, such as GONE, throws
            // before the base call runs.
            @Override
            protected void setContentVisibility(final Object data, final int visibility) {
                switch (visibility) {
                case View.VISIBLE:
                    for (final IContent child : _children) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                    }
                    break;
                case View.INVISIBLE:
                    for (final IContent child : _children) {
                        child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                super.setContentVisibility(data, visibility);
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized and guarded by _isLoaded, so the first load event builds the children and later
     * calls return at once. The flag is set before building, so a call that fails partway is not
     * retried.
     */
    @SuppressWarnings("synthetic-access")
    private synchronized void initializeChildOverlays(final IOverlayDataStore store) {
        if (!_isLoaded) {
            _isLoaded = true;
            final List<Overlay> childrenDefinitions;
            // Any orientation other than portrait selects the landscape children.
            final boolean isPortrait = _orientation == Orientation.PORTRAIT;
            if (isPortrait) {
                childrenDefinitions = _overlay.portraitChildren;
            } else {
                childrenDefinitions = _overlay.landscapeChildren;
            }
            if (childrenDefinitions != null) {
                for (final Overlay childDefinition : childrenDefinitions) {
                    // A null result from the factory is skipped, so _children can end up shorter
                    // than the definition list.
                    final IOverlayView child = _overlayFactory.contentForOverlay(getContext(), _article, childDefinition, store, _orientation);
                    if (child != null) {
                        _children.add(child);
                        final View childView = child.getView();
                        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childDefinition, _orientation);
                        // The params keep canonical, unscaled bounds, with the size in width and
                        // height and the position in the margins; onMeasure and onLayout scale
                        // them later.
                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                        layoutParams.leftMargin = bounds.left;
                        layoutParams.topMargin = bounds.top;
                        // This two-argument addView passes through the overridden three-argument
                        // addView below, which applies the current scaling before the child is
                        // attached.
                        addView(childView, layoutParams);
                        if (childView instanceof ITrackableOverlay) {
                            final ITrackableOverlay trackable = (ITrackableOverlay) childView;
                            // Chains the child's tracker under this state's parent tracker.
                            trackable.getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // With no children there is nothing to wait for, so the state reports FULL at once and
            // no ready handlers are made.
            if (_children.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                for (final IContent child : _children) {
                    // Every child gets the same list as a blocker, so none shows until the
                    // full-ready listener lifts it from all of them together.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // The handler built with PARTIAL drives this view's own ready state: FULL on show
                // and NONE on hide.
                _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object other) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(final Object other) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // The handler built with FULL lifts or restores the shared list blocker on every
                // child.
                _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(final Object other) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(final Object other) {
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Covers only children already built, so before the first load event it registers nothing. The
     * cast holds because every child came from contentForOverlay as an IOverlayView.
     */
    void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent child : _children) {
            final IOverlayView overlay = (IOverlayView) child;
            bindingService.registerOverlay(overlay.getArticle(), overlay.getData(), overlay.getView());
        }
    }

    void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
        for (final IContent child : _children) {
            final IOverlayView overlay = (IOverlayView) child;
            bindingService.unregisterOverlay(overlay.getArticle(), overlay.getData());
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Sets the layer type on the children only, not on this view. The non-short-circuit |= visits
     * every child and returns true if any child reports success; with no children it returns
     * false.
     */
    @Override
    public boolean setLayerType(final int layerType) {

        boolean isSet = false;
        for (final IContent childView : _children) {
            isSet |= childView.setLayerType(layerType);
        }
        return isSet;
    }

    /**
     * Sums the children's estimates, so it is zero before the children are built.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState forState) {
        int estimate = 0;
        for (final IContent childView : _children) {
            estimate += childView.getMemoryEstimate(forState);
        }
        return estimate;
    }

    /**
     * Nothing happens unless the child factor differs, so a new anchor or viewport passed with an
     * unchanged factor is ignored. Propagation walks the attached child views rather than
     * _children, and the layout request makes onMeasure and onLayout pick up the new factor.
     */
    @Override
    public void setScalingFactor(final float scalingAnchor, final float childScalingFactor, final Rect canonicalViewport, final boolean overrideChildren) {

        if (childScalingFactor != _scalingFactor) {

            _anchorScalingFactor = scalingAnchor;
            _childViewport = canonicalViewport;
            _scalingFactor = childScalingFactor;

            // Propagate to the children
            for (int index = 0; index < getChildCount(); ++index) {
                final View child = getChildAt(index);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(scalingAnchor, childScalingFactor, canonicalViewport, overrideChildren);
                }
            }

            // Request a layout
            requestLayout();
        }
    }

    /**
     * Unlike setScalingFactor, this always stores the viewport, propagates it and requests a
     * layout.
     */
    @Override
    public void setViewportWhenScaled(final Rect canonicalViewport, final boolean overrideChildren) {
        _childViewport = canonicalViewport;

        // Propagate to children
        for (int index = 0; index < getChildCount(); ++index) {
            final View child = getChildAt(index);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, overrideChildren);
            }
        }

        // Request a layout
        requestLayout();
    }

    /**
     * overrideChildren is forced to true so a newly added child takes this view's current factor
     * whatever it held before.
     */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // Set scaling on the child, if necessary
        if (child instanceof IScalableContent) {
            final IScalableContent scalableChild = (IScalableContent) child;
            scalableChild.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        // Perform the add view
        super.addView(child, index, params);
    }

    /**
     * The incoming specs are ignored. Each child is measured exactly at its canonical size times
     * the factor, and this view takes the parent overlay's bounds times the factor. For example, a
     * 200 by 100 parent at factor 1.5 measures 300 by 150, and a child width of 101 at 0.75 rounds
     * to 76.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Resize the child views
        for (final IContent child : _children) {
            final View view = child.getView();
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            final int childWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(_scalingFactor * layoutParams.width), View.MeasureSpec.EXACTLY);
            final int childHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.round(_scalingFactor * layoutParams.height), View.MeasureSpec.EXACTLY);

            view.measure(childWidthSpec, childHeightSpec);
        }

        // Resize the view
        final Rect uncanonicalized = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        final int newWidth = Math.round(uncanonicalized.width() * _scalingFactor);
        final int newHeight = Math.round(uncanonicalized.height() * _scalingFactor);
        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * Positions come from the canonical margins, not from l, t, r and b. The right and bottom
     * edges are scaled from margin plus size instead of adding a rounded size, so a child with
     * left margin 10 and width 100 at factor 1.5 spans 15 to 165. Children that are GONE or lack
     * RelativeLayout params are not laid out.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        //Adjust the children
        for (final IContent child : _children) {
            final View view = child.getView();
            if (view.getVisibility() == GONE) {
                continue;
            }

            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;

                final int left = Math.round(_scalingFactor * relativeLayoutParams.leftMargin);
                final int top = Math.round(_scalingFactor * relativeLayoutParams.topMargin);
                final int right = Math.round(_scalingFactor * (relativeLayoutParams.leftMargin + relativeLayoutParams.width));
                final int bottom = Math.round(_scalingFactor * (relativeLayoutParams.topMargin + relativeLayoutParams.height));

                view.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Restores full opacity, for example after a crossfade has taken this view's alpha to zero.
     */
    void resetToInitialState() {
        setAlpha(1f);
    }
}
