/*
 * Tracks the overlay views shown for the current folio and wires up the bindings declared in their
 * data. Match bindings listen for property changes on a target overlay, and event bindings listen
 * for events and schedule the bound action on a background task scheduler. Views are keyed by
 * overlay id plus article index. A binding whose target has not registered yet is parked in a
 * pending set and retried when that target registers. Handlers stay attached until the overlay is
 * unregistered or the service resets, and each one checks that its owner is still the registered
 * view before acting. Folio activity pause stops scheduling, resume allows it again, and destroy
 * or a folio change resets everything.
 */
package com.evlaria.vector.free01.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.overlays.IOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.BaseOverlayAction;
import com.evlaria.vector.free01.foliomodel.BindableOverlay;
import com.evlaria.vector.free01.foliomodel.IOverlayBinding;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton, so the injection graph shares one registry of overlays and handlers among all
 * callers.
 */
@Singleton
public class OverlayBindingActionService {

    /**
     * The current folio
     */
    private Folio _currentFolio;

    /**
     * Scheduler for the tasks that perform overlay actions
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * The activity lifecycle service
     */
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * All of the registered overlays
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<>();

    /**
     * Overlays that are pending a binding hookup
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<>();

    /**
     * Event handlers for the overlays
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<>();

    /**
     * Change handlers for the overlays
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<>();

    /**
     * Read and written only under the _taskScheduler monitor, together with scheduling, so a pause
     * cannot fall between the foreground check and scheduling a task. Starts true so actions can
     * be scheduled before any resume signal arrives.
     */
    private boolean _isActivityInForeground = true;

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor)
    {
        // Wraps the injected executor in a scheduler; the package-private constructor below
        // accepts a scheduler directly.
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    OverlayBindingActionService(OverlayActionTaskScheduler scheduler) {
        // Field injection must run first, because the lines below read _activityLifecycleService,
        // which stays null until the application graph fills it. The handler fields are already
        // set here because field initializers run before the constructor body.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = scheduler;
        // Subscribes for the service's whole lifetime; each handler ignores any activity that is
        // not a FolioActivity.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Clearing the flag and cancelling under the scheduler lock means a concurrent
                // scheduleAction either sees the flag false or has its task cancelled here.
                // Bindings and listeners are kept, so events after resume still work.
                synchronized (_taskScheduler) {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Destroying the folio activity drops all registered overlays, handlers and
                // pending hookups along with its views.
                reset();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    // Only re-enables scheduling; tasks cancelled on pause are not restored.
                    _isActivityInForeground = true;
                }
            }
        }
    };

    public void setCurrentFolio(Folio currentFolio)
    {
        // Identity comparison: passing the same folio again keeps all registrations, while any
        // other folio, null included, resets the service.
        if (currentFolio != _currentFolio)
        {
            _currentFolio = currentFolio;
            reset();
        }
    }

    public void registerOverlay(Article parent, Overlay overlay, View view)
    {
        if (view instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(parent, overlay);
            // A second register for the same id in the same article is ignored even with a
            // different view, so the first view stays bound.
            if (!_overlays.containsKey(key)) {
                IOverlayView overlayView = (IOverlayView) view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, overlayView);
                // A null target filter processes every binding of this overlay, then retries any
                // overlays that were waiting for it.
                hookupListeners(parent, overlayView, null);

                // Propagate the registrations down the view hierarchy
                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    public void unregisterOverlay(Article parent, Overlay overlay)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(parent, overlay);
        // Unknown keys are tolerated: view is then null, and both removeListeners and the child
        // step skip it.
        IOverlayView view = _overlays.remove(key);
        // Clears all handlers on this view's signals, including ones other overlays attached.
        // Handlers this overlay put on other views stay attached but do nothing, because their
        // owner check no longer finds this view in _overlays.
        removeListeners(view);
        // Handler lists are stored under the key of the overlay whose signal holds them, so these
        // are the lists for this view's own signals.
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);

        // Propagate the unregister down the view hierarchy
        if (view != null && view instanceof IBindableOverlayView) {
            ((IBindableOverlayView) view).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Cancels tasks first so no queued action runs against views being dropped, then detaches
     * listeners before clearing the maps that reference those views. The current folio and the
     * foreground flag are left unchanged.
     */
    public void reset()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Reset the tasks
        _taskScheduler.cancelAll();

        // Reset the overlays
        for (IOverlayView overlayView : _overlays.values()) {
            removeListeners(overlayView);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    public synchronized View getOverlayById(Article parent, String id)
    {
        // A key built from an id equals one built from the Overlay with that id, so views
        // registered by Overlay are found here.
        OverlayHashKey key = new OverlayHashKey(parent, id);
        IOverlayView overlayView = _overlays.get(key);
        // Returns null both for unknown ids and for registered overlays that are not Views.
        if (overlayView != null && overlayView instanceof View)
            return (View)overlayView;
        return null;
    }

    public void cancelEventTasksForOverlay(Article parent, OnEventOverlayBinding.Type eventType, String overlayId)
    {
        // Uses the same id@index tag that scheduleAction gives tasks, so only this overlay's tasks
        // of the given event type are cancelled.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(parent, overlayId), eventType);
    }

    private void scheduleAction(BaseOverlayAction action, IOverlayView view, Article parent, Overlay overlay, OnEventOverlayBinding.Type eventType)
    {
        // Check activityInForeground
        synchronized (_taskScheduler) {
            // An event that arrives while in the background is dropped, not queued for later.
            if (!_isActivityInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            } else {
                // Schedule the action
                String overlayId = overlay.id;
                // The factory may return null, in which case nothing is scheduled and no earlier
                // task is cancelled.
                Runnable task = OverlayActionTasks.createTaskForAction(action, view, overlayId, eventType, this);
                if (task != null) {
                    String tagId = makeId(parent, overlayId);
                    // Cancels every earlier task under this overlay's tag, of any event type, so
                    // the new action supersedes pending ones. Example: a task pending under
                    // "btn@3" is cancelled when another event schedules under "btn@3".
                    _taskScheduler.cancelTasksById(tagId);
                    _taskScheduler.schedule(task, tagId, eventType);
                }
            }
        }
    }

    private void removeListeners(IOverlayView overlayView)
    {
        // Null and non-bindable views have no signals and are skipped.
        if (overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableOverlay = (IBindableOverlayView)overlayView;
            bindableOverlay.getEventSignal().removeAll();
            bindableOverlay.getPropertyChangeSignal().removeAll();
        }
    }

    private void registerEventHandler(Article parent, String overlayId, Signal.Handler<IBindableOverlayView.Event> handler)
    {
        // Keyed by the id of the overlay whose event signal holds the handler, so unregistering
        // that overlay drops the list.
        OverlayHashKey key = new OverlayHashKey(parent, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<>();
            _eventHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    private void registerChangeHandler(Article parent, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler)
    {
        OverlayHashKey key = new OverlayHashKey(parent, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    /**
     * Parks overlayView under the missing target's key; the set keeps one entry per view even if
     * several of its bindings name that target.
     */
    private void addPendingHookup(Article parent, String targetId, IOverlayView overlayView)
    {
        OverlayHashKey key = new OverlayHashKey(parent, targetId);
        Set<IOverlayView> overlaySet = _pendingHookups.get(key);
        if (overlaySet == null) {
            overlaySet = new HashSet<>();
            _pendingHookups.put(key, overlaySet);
        }
        overlaySet.add(overlayView);
    }

    /**
     * With matchingTargetId null every binding is processed. Otherwise only bindings whose target
     * equals that id are processed, which is the retry after that target registers. For example,
     * if B binds to "A" and registers first, it waits under "A@n". When A registers, B is
     * reprocessed with "A".
     */
    private void hookupListeners(Article parent, IOverlayView overlayView, String matchingTargetId)
    {
        Overlay overlay = overlayView.getData();
        String overlayId = overlay.id;

        // Set up the bindings
        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindableOverlay = (BindableOverlay)overlay;
            if (bindableOverlay.bindings != null) {
                for (IOverlayBinding binding : bindableOverlay.bindings) {
                    processBinding(parent, binding, overlayView, matchingTargetId);
                }
            }
        }

        // If there are any pending hookups, reprocess them now
        Set<IOverlayView> remainingOverlays = _pendingHookups.remove(new OverlayHashKey(parent, overlayId));
        // The set was removed from the map before this loop, so the recursive calls cannot find
        // and reprocess it again.
        if (remainingOverlays != null) {
            for (IOverlayView remainingView : remainingOverlays) {
                // Retried with this overlay's id as filter, so only the waiting view's bindings
                // naming this target run and bindings already wired are not hooked twice.
                hookupListeners(parent, remainingView, overlayId);
            }
        }
    }

    private void processBinding(final Article parent, IOverlayBinding binding, final IOverlayView overlayView, String matchingTargetId)
    {
        if (binding instanceof MatchOverlayBinding) {
            // Match binding - listen for property changes on the target overlay and report matches to this view
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;

            // Null on first registration; otherwise only bindings naming the newly registered
            // target pass.
            if (matchingTargetId == null || matchingTargetId.equals(matchBinding.target))
            {
                IOverlayView matchOverlay;
                // A null target means the overlay matches against its own property changes.
                if (matchBinding.target != null)
                    matchOverlay = _overlays.get(new OverlayHashKey(parent, matchBinding.target));
                else
                    matchOverlay = overlayView;

                if (matchOverlay != null) {
                    // If either side is not bindable the binding is dropped, without being parked
                    // for a retry.
                    if ((matchOverlay instanceof IBindableOverlayView) && (overlayView instanceof IBindableOverlayView)) {
                        final IBindableOverlayView matchBindableOverlay = (IBindableOverlayView) matchOverlay;
                        final IBindableOverlayView hookupView = (IBindableOverlayView) overlayView;

                        final Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange event) {
                                // The identity check makes a handler left behind after its owner
                                // is unregistered or replaced do nothing.
                                if (matchBinding.attributeToMatch.equals(event.name) && _overlays.get(new OverlayHashKey(parent, overlayView.getData())) == overlayView) {
                                    if (matchBinding.valueToMatch != null) {
                                        // Both outcomes are reported. Example: with
                                        // attributeToMatch "state" and valueToMatch "on", a change
                                        // of state to "off" calls handleMatch with false, while a
                                        // change of any other attribute is ignored.
                                        boolean isMatch = matchBinding.valueToMatch.equals(event.value);
                                        hookupView.handleMatch(matchBinding, isMatch);
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };
                        // Stored under the target's key, matching the signal the handler is added
                        // to next.
                        registerChangeHandler(parent, matchOverlay.getData(), handler);
                        matchBindableOverlay.getPropertyChangeSignal().add(handler);
                    }
                } else
                    addPendingHookup(parent, matchBinding.target, overlayView);
            }
        } else if (binding instanceof OnEventOverlayBinding) {
            // Event binding - listen for events on the target overlay (or this view if there is no target)
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            // Same target filter as above; a null target listens on the owner's own events.
            if (matchingTargetId == null || matchingTargetId.equals(eventBinding.target))
            {
                IOverlayView eventsOverlay;
                if (eventBinding.target != null)
                    eventsOverlay = _overlays.get(new OverlayHashKey(parent, eventBinding.target));
                else
                    eventsOverlay = overlayView;

                // An unregistered target parks the owner; the binding is retried when the target
                // registers.
                if (eventsOverlay != null)
                    addEventHandler(parent, eventsOverlay, overlayView, eventBinding);
                else
                    addPendingHookup(parent, eventBinding.target, overlayView);
            }

        }
    }

    private void addEventHandler(final Article parent, IOverlayView listenOverlay, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding)
    {
        // Events can only be observed on bindable views; otherwise nothing is attached.
        if (listenOverlay instanceof IBindableOverlayView) {
            IBindableOverlayView bindingOverlay = (IBindableOverlayView) listenOverlay;
            final Signal.Handler<IBindableOverlayView.Event> handler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event event) {
                    Overlay overlay = bindingOwner.getData();
                    // The action is scheduled for the binding owner, not for the view that fired
                    // the event, and only while that owner is still the registered view.
                    if (eventBinding.type == event.type && _overlays.get(new OverlayHashKey(parent, overlay)) == bindingOwner) {
                        // The event matches our event binding, so perform the binding action
                        scheduleAction(eventBinding.action, bindingOwner, parent, overlay, event.type);
                    }
                }
            };
            bindingOverlay.getEventSignal().add(handler);

            Overlay overlay = listenOverlay.getData();
            // Recorded under the listened overlay's id, so its list is dropped when that overlay
            // unregisters.
            registerEventHandler(parent, overlay.id, handler);
        }
    }

    static String makeId(Article parent, String overlayId)
    {
        // Example: overlay "btn" in the article at index 3 gives "btn@3", so equal ids in
        // different articles stay distinct. A null id becomes "null@3" by string concatenation.
        return overlayId + "@" + parent.getIndex();
    }

    /**
     * Helper class for using an overlayId as a hashmap key
     */
    public static class OverlayHashKey {

        /**
         * Equality and hashing use this string alone, so the Overlay and String constructors give
         * equal keys for the same id and article.
         */
        private final String _key;

        public OverlayHashKey(Article parent, Overlay overlay) {
            _key = makeId(parent, overlay.id);
        }

        public OverlayHashKey(Article parent, String overlayId) {
            _key = makeId(parent, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof OverlayHashKey) {
                OverlayHashKey otherKey = (OverlayHashKey) o;
                return _key.equals(otherKey._key);
            }
            return false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }
}
