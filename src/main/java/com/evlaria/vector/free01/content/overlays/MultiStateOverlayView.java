/*
 * Hosts all states of a multi-state overlay stacked in one ViewGroup and switches which one is
 * visible. The constructor builds a StateView for each state, blocks them all, and unblocks the
 * state saved in the data store or else the default; onExitFar writes the shown state's name back.
 * Swipes, bound actions and PlaySlideshowTask pick a target state through neighbourState or
 * stateViewForId and hand it to changeState, which flips blockers at once or starts a
 * SlideshowAnimator crossfade. The lifecycle delegate forwards each lifecycle call to every state,
 * and a ContentReadyHandler over the states sets this overlay's ready state.
 */
package com.evlaria.vector.free01.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.ContentReadyHandler;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.IBindableOverlayView;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.ChangeStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.NextStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.PauseOverlayAction;
import com.evlaria.vector.free01.foliomodel.PlaySlideshowOverlayAction;
import com.evlaria.vector.free01.foliomodel.ResetOverlayAction;
import com.evlaria.vector.free01.foliomodel.StopOverlayAction;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay (a container with states, or a converted slideshow) at
 * a time. Every state has its own StateView; the hidden ones are blocked with this view as the
 * blocker key, which is also the key SlideshowAnimator lifts and sets when it crossfades. After
 * each change the "state" property change carries the new state id, which slideshow buttons match
 * on. State changes run on the UI thread.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
        ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Makes the task that plays a slideshow; a new factory is made for each view.
     */
    public static class PlaySlideshowTaskFactory {

        public PlaySlideshowTaskFactory() {
        }

        /**
         * Hands the view, action and delegate straight to a new task; the view starts it.
         */
        PlaySlideshowTask createTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action,
                final IOverlayActionTarget.ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Steps the slideshow once every delayInMs on the UI thread, in reverse when reverseDirection
     * is set, wrapping past the end. It ends at the last state with stopAtEnd, or after loopCount
     * wraps when loopCount is positive, and then reports done; otherwise it plays until stopped,
     * which reports cancel.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final IOverlayActionTarget.ExecutionDelegate _delegate;
        /**
         * How many times stepping has gone past an end of the state list in this run.
         */
        private int _wraps = 0;

        PlaySlideshowTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action,
                final IOverlayActionTarget.ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
        }

        /**
         * Schedules one step after delayInMs; each step that does not finish calls this again, so
         * the show runs as a chain of single posts.
         */
        void start() {
            _view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        /**
         * Removes the pending step and tells the delegate the action was cancelled; the view
         * clears _slideshow before calling this.
         */
        void stop() {
            _view._threadUtils.removeUiThreadRunnable(this);
            _delegate.cancel();
        }

        @Override
        public void run() {
            final List<StateView> states = _view._stateViews;
            // With no states there is nothing to step, so the action is reported done at once.
            if (states.isEmpty()) {
                finish();
                return;
            }
            final int step = _action.reverseDirection ? -1 : 1;
            // In reverse the end that stopAtEnd waits for is index 0.
            final int last = _action.reverseDirection ? 0 : states.size() - 1;
            int next;
            if (_view._currentState == null) {
                // A hidden overlay first shows the first state, or the last in reverse, without
                // counting a wrap.
                next = _action.reverseDirection ? states.size() - 1 : 0;
            } else {
                next = states.indexOf(_view._currentState) + step;
                if (next < 0 || next >= states.size()) {
                    // With 4 states, stepping forward from index 3 gives 4, which becomes (4 + 4)
                    // % 4 = 0; stepping back from 0 gives -1, which becomes 3. Each such wrap is
                    // counted.
                    next = (next + states.size()) % states.size();
                    _wraps++;
                }
            }
            _view.changeState(states.get(next), _action.stateTransitionDurationInMs);

            // E.g. 3 states shown from index 0 with loopCount 1 and no stopAtEnd: steps show 1, 2,
            // then 0, which is the first wrap, and the task finishes; with loopCount 0 it does not
            // finish on its own.
            if ((_action.stopAtEnd && next == last) || (!_action.stopAtEnd && _action.loopCount > 0 && _wraps >= _action.loopCount)) {
                finish();
            } else {
                start();
            }
        }

        private void finish() {
            // Clearing the field first lets a later toggling play start a new show instead of
            // trying to stop this finished one.
            _view._slideshow = null;
            _delegate.done();
        }
    }

    /**
     * A swipe this long (in screen pixels) along the swipe axis changes the state.
     */
    private static final int SWIPE_DISTANCE = 50;

    /**
     * Injected in the constructor and used in onMeasure for the overlay's bounds.
     */
    @Inject FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    /**
     * Holds the shown state's name across onExitFar, read back in the constructor.
     */
    private final IOverlayDataStore _dataStore;
    private final Orientation _orientation;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    /**
     * Package-visible so PlaySlideshowTask can post and remove its steps.
     */
    final ThreadUtils _threadUtils;
    private final ActivityLifecycleService _activityLifecycleService;

    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Held here because the state views' ready signals keep their handlers only weakly.
     */
    private final ContentReadyHandler _readyHandler;
    /**
     * Bindings read these through getPropertyChangeSignal and getEventSignal; the property signal
     * carries "state" changes, the event signal clicks, double clicks and entering view.
     */
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    /**
     * In the order of the overlay's states.
     */
    final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * The state shown, or null while hidden until triggered.
     */
    StateView _currentState = null;
    /**
     * The slideshow running now, or null; read and written on the UI thread.
     */
    PlaySlideshowTask _slideshow = null;

    /**
     * The crossfade running now, or null; cleared by its completion handler or when changeState
     * cancels it.
     */
    private SlideshowAnimator _animator = null;
    /**
     * The state the running crossfade hides, or null when it only fades in.
     */
    private StateView _fadingOutState = null;
    /**
     * The same lock object goes to every SlideshowAnimator this view creates.
     */
    private final Object _animationLock = new Object();

    /**
     * The current zoom, set by setScalingFactor and applied to the overlay bounds in onMeasure.
     */
    private float _scalingFactor = 1f;
    /**
     * Distance consumed along the swipe axis since the last touch-down; onUp reads and clears it.
     */
    private int _swipeDistance = 0;

    /**
     * Pausing the folio activity stops a running slideshow; pauses of other activities are
     * ignored. Added in the constructor and removed in onExitFar.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            if (activity instanceof FolioActivity) {
                stopSlideshow();
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            _swipeDistance = 0;
            // Every touch is claimed, so clicks and double clicks reach the bindings even when
            // swiping is off.
            return true;
        }

        /**
         * Takes the part of the movement along the swipe axis, so the page does not scroll with
         * it.
         */
        @Override
        public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta) {
            OnGestureListener.ScrollDescriptor descriptor = null;
            // A tie between x and y counts as horizontal, while vertical swiping needs y strictly
            // larger; with swiping off both tests fail and the null descriptor leaves the movement
            // unconsumed.
            if (isHorizontalSwipe() && Math.abs(delta.x) >= Math.abs(delta.y)) {
                descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.consumed.set(delta.x, 0);
                descriptor.delta.set(0, delta.y);
            } else if (isVerticalSwipe() && Math.abs(delta.y) > Math.abs(delta.x)) {
                descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.consumed.set(0, delta.y);
                descriptor.delta.set(delta.x, 0);
            }
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D screen, final OnGestureListener.Vector2D offset,
                final OnGestureListener.ScrollDescriptor scrollDescriptor) {
            // Adds the consumed part on the one axis in use.
            _swipeDistance += isHorizontalSwipe() ? scrollDescriptor.consumed.x : scrollDescriptor.consumed.y;
            return scrollDescriptor.delta;
        }

        /**
         * A finished swipe moves one state: content dragged towards the start of the axis (a
         * leftward or upward swipe) goes forward, and the _REVERSE behaviours swap that.
         */
        @Override
        public boolean onUp(final MotionEvent e) {
            // E.g. a 49 px swipe changes nothing and returns false, while 50 px or more in either
            // direction moves one state.
            if (Math.abs(_swipeDistance) >= SWIPE_DISTANCE) {
                boolean forward = _swipeDistance > 0;
                if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                        || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE) {
                    forward = !forward;
                }
                _swipeDistance = 0;
                _tracker.trackStart(false);
                // A manual swipe ends any running slideshow before moving; without
                // circularViewEnabled a swipe past either end leaves the state as it is.
                stopSlideshow();
                final StateView target = neighbourState(forward, _overlay.circularViewEnabled);
                if (target != null) {
                    changeState(target, _overlay.stateTransitionDuration);
                }
                return true;
            }
            _swipeDistance = 0;
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Taps only raise events; what they do is left to the bindings listening on the event
            // signal.
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return true;
        }
    };

    public MultiStateOverlayView(final Article article, final MultiStateOverlay overlay, final IOverlayDataStore dataStore,
            final Context context, final Orientation orientation, final OverlayFactory overlayFactory,
            final ActivityLifecycleService activityLifecycleService, final PlaySlideshowTaskFactory slideshowTaskFactory,
            final SignalFactory signalFactory, final ThreadUtils threadUtils, final OverlayBindingActionService bindingService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _orientation = orientation;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _activityLifecycleService = activityLifecycleService;

        _tracker = new OverlayTracker(overlay, article, OverlayType.CONTAINER);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Every state starts hidden; the initial one is shown below.
        for (final MultiStateOverlay.State state : overlay.states.values()) {
            // One StateView per entry of overlay.states, in that map's iteration order, which is
            // also the order slideshows and swipes step through.
            final StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            // Blocked with this view as the key, the same key changeState and SlideshowAnimator
            // use.
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _stateViews.add(stateView);
            addView(stateView);
        }

        // The state stored when the view last went away wins over the default, even for an
        // overlay hidden until triggered, since it was triggered then.
        StateView initialState = stateViewForId((String) dataStore.retrieveDataForOverlay(overlay));
        // Without a stored state, an overlay hidden until triggered starts with no state shown,
        // leaving _currentState null.
        if (initialState == null && !overlay.hiddenUntilTriggered && overlay.defaultState != null) {
            initialState = stateViewForId(overlay.defaultState.id);
        }
        if (initialState != null) {
            // Only the initial state is unblocked; when none is found every state stays hidden.
            initialState.getLifecycleDelegate().removeVisibilityBlocker(this);
            _currentState = initialState;
        }

        // Lifecycle calls reach every state, so hidden states load too and can fade in at once.
        // The slideshow stops whenever the overlay leaves the view.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {
            @Override
            public void onInView() {
                // Read before the base call updates the lifecycle state, so only a real entry into
                // view tracks and dispatches; repeated in-view calls just forward.
                final boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                if (entering) {
                    _tracker.trackView();
                    // Sends the current state on entry so bindings see it before any change.
                    dispatchStateChange();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(final int offset, final WindowLocation location) {
                super.onNear(offset, location);
                stopSlideshow();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(offset, location);
                }
            }

            @Override
            public void onFar(final int offset, final WindowLocation location) {
                super.onFar(offset, location);
                stopSlideshow();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(offset, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopSlideshow();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                stopSlideshow();
                if (_currentState != null) {
                    // The shown state's name is stored so a later view of this overlay starts on
                    // it.
                    _dataStore.storeDataForOverlay(_overlay, _currentState.getName());
                }
                // The pause handler is removed here, matching its registration at the end of the
                // constructor.
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                super.onExitFar();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                for (final StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // Ready once every state is ready, so a crossfade never shows an empty state.
        _readyHandler = new ContentReadyHandler(this, new ArrayList<IContent>(_stateViews), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(final Object key) {
                // All states ready makes this overlay fully ready; any state losing readiness
                // drops it to none.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(final Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);

        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }

    private StateView stateViewForId(final String stateId) {
        // Linear search by name; an unknown or null id returns null.
        for (final StateView stateView : _stateViews) {
            if (stateView.getName().equals(stateId)) {
                return stateView;
            }
        }
        return null;
    }

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    private boolean isVerticalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
    }

    /**
     * The state after (or before) the current one; past either end it wraps when wrap is set and
     * is null otherwise. While hidden, the default state (else the first) comes next.
     */
    private StateView neighbourState(final boolean forward, final boolean wrap) {
        if (_stateViews.isEmpty()) {
            return null;
        }
        if (_currentState == null) {
            // While hidden, the default state is next whatever the direction, or the first state
            // if no state matches the default.
            final StateView defaultState = _overlay.defaultState != null ? stateViewForId(_overlay.defaultState.id) : null;
            return defaultState != null ? defaultState : _stateViews.get(0);
        }
        // With 3 states and index 2 shown, forward gives 3: with wrap it becomes 0, without it the
        // result is null and callers leave the state as it is.
        int index = _stateViews.indexOf(_currentState) + (forward ? 1 : -1);
        if (index < 0 || index >= _stateViews.size()) {
            if (!wrap) {
                return null;
            }
            index = (index + _stateViews.size()) % _stateViews.size();
        }
        return _stateViews.get(index);
    }

    /**
     * Shows the state, crossfading from the current one over durationMs (0 switches at once), and
     * sends the "state" property change. A crossfade still running is ended first.
     */
    void changeState(final StateView newState, final int durationMs) {
        if (_animator != null) {
            // Cancelling returns the half-faded old state to its initial state; the new change
            // then starts from whatever _currentState holds, which the cancelled fade had already
            // set.
            _animator.cancel();
            if (_fadingOutState != null) {
                _fadingOutState.resetToInitialState();
            }
            _animator = null;
            _fadingOutState = null;
        }

        final StateView oldState = _currentState;
        // Asking for the shown state changes nothing but still dispatches the property change.
        if (newState != oldState) {
            _currentState = newState;
            DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, oldState != null ? oldState.getName() : null, newState.getName());
            if (durationMs <= 0) {
                // Instant switch: unblock the new state and block the old one with this view as
                // the key.
                newState.getLifecycleDelegate().removeVisibilityBlocker(this);
                if (oldState != null) {
                    oldState.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            } else {
                // The animator handles the blockers during the fade; the completion handler resets
                // the old state afterwards.
                final SlideshowAnimator animator = new SlideshowAnimator(this, newState, oldState, durationMs, _signalFactory, _animationLock);
                animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                    @Override
                    public void onDispatch(final StateView fadedIn) {
                        if (oldState != null) {
                            oldState.resetToInitialState();
                        }
                        // A cancelled animator finishing late leaves fields that already belong to
                        // a newer crossfade alone.
                        if (_animator == animator) {
                            _animator = null;
                            _fadingOutState = null;
                        }
                    }
                });
                _animator = animator;
                _fadingOutState = oldState;
                animator.start();
            }
        }
        dispatchStateChange();
    }

    void stopSlideshow() {
        if (_slideshow != null) {
            // The field is cleared before stop, so the delegate's cancel callback sees no running
            // slideshow.
            final PlaySlideshowTask slideshow = _slideshow;
            _slideshow = null;
            slideshow.stop();
        }
    }

    private void dispatchStateChange() {
        // Nothing is dispatched while hidden until triggered.
        if (_currentState != null) {
            final IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
            change.name = "state";
            change.value = _currentState.getName();
            change.view = this;
            _propertyChangeSignal.dispatch(change);
        }
    }

    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        final IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    // IOverlayActionTarget

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type eventType) {
        // Actions run on the UI thread, where the slideshow and state fields are used.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof PlaySlideshowOverlayAction) {
                    final PlaySlideshowOverlayAction playAction = (PlaySlideshowOverlayAction) action;
                    // A toggling play stops a running slideshow instead of starting another.
                    if (playAction.toggle && _slideshow != null) {
                        stopSlideshow();
                        delegate.done();
                    } else {
                        // Any running slideshow is stopped, and its delegate gets cancel, before
                        // the new one replaces it.
                        stopSlideshow();
                        _slideshow = _slideshowTaskFactory.createTask(MultiStateOverlayView.this, playAction, delegate);
                        _slideshow.start();
                    }
                    // Returns without done: the task reports done or cancel to this delegate
                    // later.
                    return;
                }

                if (action instanceof ChangeStateOverlayAction) {
                    final StateView target = stateViewForId(((ChangeStateOverlayAction) action).state);
                    if (target != null) {
                        changeState(target, _overlay.stateTransitionDuration);
                    } else {
                        DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
                    }
                } else if (action instanceof NextStateOverlayAction) {
                    final NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
                    // stopAtEnd turns off wrapping, so at an end the state is left unchanged.
                    final StateView target = neighbourState(nextAction.isForwardDirection, !nextAction.stopAtEnd);
                    if (target != null) {
                        changeState(target, _overlay.stateTransitionDuration);
                    }
                } else if (action instanceof ResetOverlayAction) {
                    stopSlideshow();
                    final StateView defaultState = _overlay.defaultState != null ? stateViewForId(_overlay.defaultState.id) : null;
                    if (defaultState != null) {
                        // Reset switches to the default without a crossfade; with no default the
                        // shown state stays.
                        changeState(defaultState, 0);
                    }
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    stopSlideshow();
                }
                // Reached for every action but slideshow play, including unknown ones and a change
                // to a missing state.
                delegate.done();
            }
        }, 0L, false);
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
        // A multi-state overlay has no attribute that a match sets.
    }

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService overlayBindingActionService) {
        // Each StateView registers its own children; this view adds nothing of its own.
        for (final StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(overlayBindingActionService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService overlayBindingActionService) {
        for (final StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(overlayBindingActionService);
        }
    }

    // IOverlayView

    @Override
    public MultiStateOverlay getData() {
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
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean isSet = false;
        for (final StateView stateView : _stateViews) {
            // The non-short-circuit |= gives every state the call; the result is true if any state
            // applied it.
            isSet |= stateView.setLayerType(layerType);
        }
        return isSet;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (final StateView stateView : _stateViews) {
            // Sums every state, hidden ones included, since all of them receive lifecycle calls
            // and load.
            estimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // IScalableContent

    @Override
    public void setScalingFactor(final float initialScale, final float currentScale, final Rect unscaledViewportRect, final boolean isForceSet) {
        // Kept for onMeasure; requestLayout makes the new scale take effect.
        _scalingFactor = currentScale;
        for (final StateView stateView : _stateViews) {
            stateView.setScalingFactor(initialScale, currentScale, unscaledViewportRect, isForceSet);
        }
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(final Rect unscaledViewportRect, final boolean isForceSet) {
        for (final StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(unscaledViewportRect, isForceSet);
        }
    }

    // Layout: the states lie on top of each other and size themselves.

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        for (final StateView stateView : _stateViews) {
            stateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        // Children measure with this view's own specs, while this view's size is the overlay
        // bounds times the zoom, e.g. 200 x 100 at 1.5 gives 300 x 150.
        setMeasuredDimension(Math.round(bounds.width() * _scalingFactor), Math.round(bounds.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (final StateView stateView : _stateViews) {
            // Each state is placed at the top-left at its own measured size, so the states
            // overlap.
            stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
        }
    }
}
