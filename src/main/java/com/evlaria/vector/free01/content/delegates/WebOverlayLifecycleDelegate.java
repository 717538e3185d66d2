/*
 * Drives a web overlay view's loading from window lifecycle callbacks and auto-start settings.
 * With auto-start and no delay, content loads as soon as the overlay is near or in view.
 * Otherwise, entering view only marks it fully ready, and loading waits for onAutoStart. Moving
 * from in view to near dismisses the soft keyboard and clears the view's focus. Going outside or
 * exiting far unloads the content, and so does losing focus, unless it auto-starts immediately and
 * is still within range. Load and unload requests are posted to the view through two fixed
 * runnables, and each post cancels any pending one.
 */
package com.evlaria.vector.free01.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.evlaria.vector.free01.content.overlays.OverlayLifecycleDelegate;
import com.evlaria.vector.free01.content.overlays.web.WebOverlayView;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

  private final WebOverlayView _webOverlayView;

  /**
   * Copies of values also handed to the superclass, read here to choose between loading at once
   * and waiting.
   */
  private final boolean _shouldAutoStart;
  private final int _autoStartDelay;

  private final Object _loadContentLock = new Object();

  private Runnable _loadRunnable = new Runnable() {
    @Override
    public void run() {
      _webOverlayView.loadContent();
    }
  };

  private Runnable _unloadRunnable = new Runnable() {
    @Override
    public void run() {
      _webOverlayView.unloadContent();
    }
  };

  WebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                              boolean shouldAutoStart,
                              int autoStartDelay,
                              Executor lifecycleCallbackExecutor,
                              ActivityLifecycleService activityLifecycleService,
                              SignalFactory signalFactory) {
    super(webOverlayView,
          shouldAutoStart,
          autoStartDelay,
          lifecycleCallbackExecutor,
          activityLifecycleService,
          signalFactory);
    _webOverlayView = webOverlayView;

    _autoStartDelay = autoStartDelay;
    _shouldAutoStart = shouldAutoStart;
  }

  @Override
  public void onAutoStart() {
    // A start is tracked and content loaded only when auto-start is configured; super.onAutoStart
    // runs in every case.
    super.onAutoStart();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
    if (_shouldAutoStart) {
      _webOverlayView.getTracker().trackStart(true);
      loadContent();
    }
  }

  @Override
  protected boolean canAutoStart() {
    // Allows auto-start only when in view and focused, with no blocker other than the overlay view
    // itself: {} or {overlay view} pass, while {overlay view, other} fails.
    return _state == LifecycleState.IN_VIEW &&
        _isFocused &&
        (_visibilityBlockers.isEmpty() ||
         ((_visibilityBlockers.size() == 1) && _visibilityBlockers.contains(_webOverlayView)));
  }

  @Override
  public void onInView() {
    super.onInView();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
    // Auto-start with zero delay loads at once. Any other setting reports FULL readiness without
    // loading, and readiness handlers are notified unless the state was already FULL.
    if (_shouldAutoStart && _autoStartDelay == 0) {
      loadContent();
    } else {
      setReadyState(ReadyState.FULL);
    }
  }

  @Override
  public void onNear(int offset, WindowLocation location) {
    // The prior state is captured before super overwrites _state.
    LifecycleState previousState = _state;
    super.onNear(offset, location);

    DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
    // Only IN_VIEW ranks above NEAR, so this runs when the overlay moves from in view to near: the
    // soft keyboard is hidden for the view's window and the view's focus is cleared.
    if (previousState.ordinal() > LifecycleState.NEAR.ordinal()) {
      Context context = _webOverlayView.getContext();
      InputMethodManager inputMethodManager = (InputMethodManager)
          context.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);

      _webOverlayView.clearFocus();
    }

    // Near preloads only when auto-start has no delay.
    if (_shouldAutoStart && _autoStartDelay == 0) {
      loadContent();
    }
  }

  @Override
  public void onOutside() {
    LifecycleState previousState = _state;
    super.onOutside();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
    // Unloads only when arriving from FAR, NEAR or IN_VIEW, not from OUTSIDE or EXIT_FAR;
    // auto-start is reset either way.
    if (previousState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
      unloadContent();
    }

    resetAutoStart();
  }

  @Override
  public void onExitFar() {
    super.onExitFar();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
    unloadContent();
    resetAutoStart();
  }

  @Override
  public void onUnfocus() {
    super.onUnfocus();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
    // Content stays loaded and is only marked to reload when it is still FAR, NEAR or IN_VIEW and
    // auto-starts with no delay; in every other case it is unloaded.
    if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() &&
        _shouldAutoStart &&
        _autoStartDelay == 0) {
      _webOverlayView.forceNextReload();
    } else {
      unloadContent();
    }
  }

  // -------------------- Helpers  --------------------

  private void loadContent() {
    postExclusively(_loadRunnable);
  }

  private void unloadContent() {
    postExclusively(_unloadRunnable);
  }

  /**
   * Cancel and post happen together under _loadContentLock. For example, onNear followed by
   * onOutside before the view's thread runs them leaves only the unload queued.
   */
  private void postExclusively(Runnable runnable) {
    synchronized(_loadContentLock) {
      removeSupercededCallbacks();
      _webOverlayView.post(runnable);
    }
  }

  private void removeSupercededCallbacks() {
    _webOverlayView.removeCallbacks(_unloadRunnable);
    _webOverlayView.removeCallbacks(_loadRunnable);
  }

}
