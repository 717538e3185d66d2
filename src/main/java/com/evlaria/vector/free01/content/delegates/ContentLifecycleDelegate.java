/*
 * Tracks where a piece of content sits relative to the window and derives its load priority, ready
 * state and visibility from that. Positional callbacks such as onNear or onInView set _state and
 * _location and then rebuild _loadPriority. onExitFar drops the priority and every
 * ready-to-display handler. Ready handlers are kept both in a set and in a signal. Visibility is
 * driven by a set of blocker objects that hides the content's view while any blocker is present.
 * Reads of state, location, focus, priority and ready state, and setReadyState, synchronize on
 * this instance.
 */
package com.evlaria.vector.free01.content.delegates;

import android.view.View;

import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {

  protected final IContent _content;
  protected final LoadPriority.ContentType _contentType;
  private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
  /**
   * Mirrors the handlers registered on _readyToDisplaySignal, so the signal gets or loses a given
   * handler only once, however often add or remove is repeated.
   */
  private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
  private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

  protected LoadPriority _loadPriority;
  protected LifecycleState _state = LifecycleState.OUTSIDE;
  protected WindowLocation _location = null;
  protected boolean _isFocused = false;
  /**
   * The content's view stays hidden while this set is non-empty; see addVisibilityBlocker.
   */
  protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
  protected ReadyState _readyState = ReadyState.NONE;

  public ContentLifecycleDelegate(IContent content,
                                  LoadPriority.ContentType contentType,
                                  SignalFactory signalFactory) {
    _content = content;
    _contentType = contentType;
    _readyToDisplaySignal = signalFactory.createSignal();
    _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
    _changingVisibilitySignal = signalFactory.createSignal();
  }

  // -------------------- IContentLifecycle --------------------

  @Override
  public void onOutside() {
    _state = LifecycleState.OUTSIDE;
    _location = null;
  }

  /**
   * Each positional callback records the new state before calling updateLoadPriority, because the
   * priority is built from _state; offset becomes the priority's sub-priority.
   */
  @Override
  public void onFar(int offset, WindowLocation location) {
    _state = LifecycleState.FAR;
    _location = location;
    updateLoadPriority(offset);
  }

  @Override
  public void onNear(int offset, WindowLocation location) {
    _state = LifecycleState.NEAR;
    _location = location;
    updateLoadPriority(offset);
  }

  @Override
  public void onInView() {
    _state = LifecycleState.IN_VIEW;
    _location = WindowLocation.IN_VIEW;
    // In view always uses sub-priority 0.
    updateLoadPriority(0);
  }

  @Override
  public void onExitFar() {
    _location = null;
    _state = LifecycleState.EXIT_FAR;
    // Leaving the far range clears the priority and unregisters every ready-to-display handler, so
    // handlers must be added again after a later re-entry.
    _loadPriority = null;
    _readyToDisplaySignal.removeAll();
    _readyToDisplayHandlers.clear();
  }

  @Override
  public void onFocus() {
    _isFocused = true;
  }

  @Override
  public void onUnfocus() {
    _isFocused = false;
  }

  @Override
  public synchronized LifecycleState getLifecycleState() {
    return _state;
  }

  public synchronized WindowLocation getWindowLocation() {
    return _location;
  }

  @Override
  public synchronized boolean isFocused() {
    return _isFocused;
  }

  @Override
  public void setReadyState(ReadyState readyState) {
    synchronized(this) {
      // Handlers fire only on a real change: NONE to PARTIAL dispatches, while a second PARTIAL
      // does not. The dispatch runs while this monitor is held.
      if (_readyState != readyState) {
        _readyState = readyState;
        _readyToDisplaySignal.dispatch(_content);
      }
    }
  }

  public synchronized LoadPriority getLoadPriority() {
    return _loadPriority;
  }

  @Override
  public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
    // HashSet.add returns false for a duplicate, so the signal never receives the same handler
    // twice.
    if (_readyToDisplayHandlers.add(handler)) {
      _readyToDisplaySignal.add(handler);
    }
  }

  @Override
  public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
    if (_readyToDisplayHandlers.remove(handler)) {
      _readyToDisplaySignal.remove(handler);
    }
  }

  @Override
  public ReadyState getReadyState() {
    synchronized(this) {
      return _readyState;
    }
  }

  @Override
  public boolean addVisibilityBlocker(Object blocker) {
    boolean shouldSetContentVisibility = _visibilityBlockers.add(blocker);
    // True only when this blocker is new and is the first one. Adding A to an empty set hides the
    // view and returns true; adding B, or A again, then returns false.
    shouldSetContentVisibility = shouldSetContentVisibility && (_visibilityBlockers.size() == 1);
    if (shouldSetContentVisibility) {
      setContentVisibility(blocker, View.INVISIBLE);
    }

    return shouldSetContentVisibility;
  }

  @Override
  public boolean removeVisibilityBlocker(Object blocker) {
    boolean changedVisibility = false;
    // The view is shown again only when the last blocker leaves. With {A, B}, removing A returns
    // false and removing B returns true; removing an absent blocker returns false.
    if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
      setContentVisibility(blocker, View.VISIBLE);
      changedVisibility = true;
    }

    return changedVisibility;
  }

  protected void setContentVisibility(Object blocker, int visibility) {
    _content.getView().setVisibility(visibility);
    // Listeners receive the View visibility constant just applied, INVISIBLE or VISIBLE.
    _changingVisibilitySignal.dispatch(visibility);
  }

  @Override
  public Signal<Integer> getChangingVisibilitySignal() {
    return _changingVisibilitySignal;
  }

  // -------------------- Helpers --------------------

  protected void updateLoadPriority(int offset) {
    // Keeps the current LoadPriority instance when content type, state and offset all match, and
    // builds a new one otherwise. For example, onNear(2) twice keeps one object, while onFar(2)
    // after it replaces the object because the state differs.
    if (_loadPriority == null ||
        _loadPriority.getContentType() != _contentType ||
        _loadPriority.getLifecycleState() != _state ||
        _loadPriority.getSubPriority() != offset) {
      _loadPriority = new LoadPriority(_contentType, _state, offset);
    }
  }

}
