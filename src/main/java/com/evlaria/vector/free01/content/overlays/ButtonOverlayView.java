/*
 * Shows a button overlay as an image button whose normal and pressed looks come from two
 * orientation-specific assets. The assets are rendered asynchronously into ref-counted bitmaps and
 * combined into a state list drawable. A lifecycle delegate drives loading: reaching NEAR or
 * IN_VIEW starts rendering, while going far or outside cancels the work and releases the bitmaps.
 * Exiting far saves the pressed state into the overlay data store, and the constructor restores it
 * from there. Touches arrive through the exposed gesture listener, and a tap that nothing else
 * claimed dispatches a CLICK event. Match bindings on "selected" set the pressed state.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayStartTracker;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.AbstractRenderer;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.IBindableOverlayView;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.IOverlayBinding;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains up and down state {@link Asset}s.
 * Default state for a button is the up state.
 */
public class ButtonOverlayView extends ImageButton implements
        ScaleGestureDetector.OnScaleGestureListener,
        ITrackableOverlay,
        IContent,
        IBindableOverlayView,
        HasOnDoubleTapListener,
        HasOnGestureListener {

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Set once a gesture is consumed by a long press, scroll, double tap or scale, or after the
     * click fires. onUp dispatches CLICK only while this is false, and onDown resets it.
     */
    private boolean _gestureHandled;

    /**
     * Pressed state captured at onDown. A scroll, double tap or scale restores it, and tracking
     * start and stop happen only when it was false.
     */
    private boolean _isPressedBeforeOnDown = false;
    private AbstractRenderer _upStateRenderer = null;

    /**
     * Non-null once a render has started; loadAssets starts no second render until unloadAssets
     * clears this.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    /**
     * Holds a bitmap reference that unloadAssets releases, as does the down-state field below.
     */
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;

    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set by a render callback that completes the bitmap set while the view has no handler.
     * onAttachedToWindow clears it with compareAndSet, so the deferred update runs at most once
     * per setting.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding. The pressed look is then left to
     * handleMatch, and releasing a touch does not clear it.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;

    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Copy of the last value given to setPressed, kept so onWindowFocusChanged can reapply it.
     */
    private boolean _pressed;

    /**
     * Sum of the estimated bitmap sizes of both state assets, with 0 for a missing asset. It is
     * reported only for NEAR and IN_VIEW.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(final Article article,
            final ButtonOverlay overlay,
            final IOverlayDataStore store,
            final Context context,
            final Orientation orientation,
            final OverlayBindingActionService bindingService,
            final RendererFactory rendererFactory,
            final SignalFactory signalFactory,
            final ThreadUtils threadUtils,
            final BitmapUtils bitmapUtils) {

        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        // Without an automation description the view's content description is left unset.
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        boolean hasMatchBinding = false;

        // The scan stops at the first match binding, and a null binding list counts as none.
        if (_overlay.bindings != null) {
            for (final IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }

        _hasMatchBinding = hasMatchBinding;

        // A transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);

        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null. Loading and unloading skip it, and
        // allBitmapsAreLoaded counts that state as loaded.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // A stored Boolean becomes the pressed state, and any other stored value leaves it
        // unchanged.
        restoreFromDataStore(store);

        // Loading runs after the base NEAR and IN_VIEW handling, and unloading runs before the
        // base far, outside and exit handling.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, _signalFactory) {
            @Override
            public void onNear(final int offset, final WindowLocation location) {
                super.onNear(offset, location);
                ButtonOverlayView.this.loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                ButtonOverlayView.this.loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(final int offset, final WindowLocation location) {
                ButtonOverlayView.this.unloadAssets();
                super.onFar(offset, location);
            }

            @Override
            public void onOutside() {
                ButtonOverlayView.this.unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                // The pressed state is saved so the next view built for this overlay can restore
                // it in its constructor.
                ButtonOverlayView.this.unloadAssets();
                ButtonOverlayView.this.storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        // Runs again now that the lifecycle delegate exists, applying any stored pressed state a
        // second time.
        restoreFromDataStore(store);

        // Example: a 100x50 up asset and no down asset give the estimated size for 100x50 plus 0.
        _memoryEstimate = (_upStateAsset == null ? 0 :
                bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width,
                        _upStateAsset.size.height)) +
                (_downStateAsset == null ? 0 :
                        bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width,
                                _downStateAsset.size.height));

    }

    private void initializeGestureDetector() {
        // One listener object serves both as the gesture listener and as the double-tap listener
        // returned below.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(final MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                _isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
                _gestureHandled = false;
                ButtonOverlayView.this.setPressed(true);
                // Tracking starts only for a press that began unpressed, and onUp stops it under
                // the same condition, so starts and stops pair up.
                if (!_isPressedBeforeOnDown) _tracker.trackStart(false);
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(final MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                // With a match binding the pressed look stays until handleMatch changes it, so a
                // selected state survives the release.
                if (!_hasMatchBinding) {
                    ButtonOverlayView.this.setPressed(false);
                }

                // CLICK fires at most once per gesture, and only when no long press, scroll,
                // double tap or scale claimed it first.
                if (!_gestureHandled) {
                    ButtonOverlayView.this.dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown) _tracker.trackStop();
                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                if (!_hasMatchBinding) {
                    ButtonOverlayView.this.setPressed(false);
                }

                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta) {
                // A scroll means the touch is not a tap. The pressed state reverts to its value
                // before onDown, CLICK is suppressed, and no scroll descriptor is returned.
                ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap is treated like a scroll: the earlier pressed state is restored and
                // no CLICK follows.
                ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }

        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch over the button cancels the tap the same way a scroll does.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }


    /**
     * Repeated NEAR or IN_VIEW calls only refresh each renderer's load priority from the delegate,
     * because a render starts only while its future is null. When every existing asset already has
     * a bitmap, the ready state goes straight to FULL. A button with no assets takes that path at
     * once.
     */
    private void loadAssets() {
        // Load when we are close by.

        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        // The returned future is kept so unloadAssets can cancel it, and the callback stores or
        // releases the result.
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // A result that arrives after the state dropped below NEAR in the enum order is
                // released, because unloadAssets has already run and nothing would release it
                // later.
                if (_lifecycleDelegate.getLifecycleState().ordinal() <
                        IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // No longer near, release our reference.
                    result.release();
                } else {
                    // Renderer identity decides which slot receives the bitmap.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }

                    // The drawable is built only once every existing asset has its bitmap. With a
                    // handler the update is posted onto the view's queue; without one it is
                    // deferred until the view is attached.
                    if (allBitmapsAreLoaded()) {
                        if (getHandler() != null) {
                            ButtonOverlayView.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            // set this boolean so we know to update the drawable when we are
                            // attached to the window.
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    private boolean allBitmapsAreLoaded() {
        // True when each asset that exists has its bitmap. For example, an up asset with a bitmap
        // and no down asset gives true.
        return (!(_downStateAsset != null) || _downStateBitmap != null) &&
                (!(_upStateAsset != null) || _upStateBitmap != null);
    }

    private void updateDrawable() {
        // The pressed entry is added first because a StateListDrawable picks the first matching
        // state set. The empty set matches every state, so adding it first would hide the pressed
        // image.
        StateListDrawable drawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext()
                    .getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(new int[]{}, new BitmapDrawable(getContext()
                    .getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(drawable);

        // The ready state becomes FULL only after the drawable is set.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false keeps the standard ImageButton touch path from handling input, which
        // arrives through the gesture listener instead.
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared first so the view stops drawing bitmaps that are about to be
        // released. Each future is cancelled with interruption and nulled, and each renderer is
        // cancelled. The bitmap references are then released and nulled, so a later loadAssets
        // starts fresh.
        setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        // NONE marks the content as unloaded until the next loadAssets reaches FULL.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Memory is only counted while near or in view, because bitmaps are loaded from NEAR and
     * released when farther away.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        switch (state) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;

            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(final IOverlayDataStore store) {
        // isPressed is saved, which includes a pressed state set by a match binding.
        store.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(final IOverlayDataStore store) {
        Object data = store.retrieveDataForOverlay(getData());

        if (data instanceof Boolean) {
            setPressed((Boolean) data);
        }
    }

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService service) {
        // We have nothing to register
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        // We have nothing to unregister
    }

    @Override
    public void handleMatch(final MatchOverlayBinding binding, final boolean match) {
        // Only the "selected" attribute is handled, and other attributes are ignored.
        if (binding.attributeToSet.equals("selected")) {
            // Goes through postSetPressed so the change reaches the view on the main thread
            // whichever thread reports the match.
            postSetPressed(match);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        // Each event carries its type and this view as the source, and listeners on the event
        // signal receive it synchronously through dispatch.
        final IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;

        _eventSignal.dispatch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The superclass call can clear the pressed state when focus is lost, so the value saved
        // beforehand is reapplied afterwards.
        final boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Every pressed change, including those made by the framework, passes through here,
        // keeping _pressed in step.
        this._pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // On the main thread the state is applied at once; otherwise it is posted to the view's
        // queue.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    ButtonOverlayView.this.setPressed(pressed);
                }
            });
        }
    }

}
