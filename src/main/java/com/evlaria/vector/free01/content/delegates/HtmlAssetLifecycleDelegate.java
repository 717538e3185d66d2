/*
 * Loads and unloads an HTML asset view's content as it moves through the window lifecycle. Near
 * and in-view load the content, while outside and exit-far unload it. Losing focus either marks
 * the content to reload next time or unloads it. Every request is posted to the view as one of two
 * fixed runnables, and each post first cancels any pending instance of both, so only the latest
 * queued request runs.
 */
package com.evlaria.vector.free01.content.delegates;

import com.evlaria.vector.free01.content.HtmlAssetView;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

  private final HtmlAssetView _htmlAssetView;

  /**
   * Keeps the cancel and the post in postExclusively together, so concurrent callers cannot
   * interleave and leave both a load and an unload queued.
   */
  private final Object _loadContentLock = new Object();

  /**
   * Fixed instances, so removeCallbacks can find pending posts of them.
   */
  private Runnable _loadRunnable = new Runnable() {
    @Override
    public void run() {
      _htmlAssetView.loadContent();
    }
  };

  private Runnable _unloadRunnable = new Runnable() {
    @Override
    public void run() {
      _htmlAssetView.unloadContent();
    }
  };

  HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                             LoadPriority.ContentType contentType,
                             SignalFactory signalFactory) {
    super(htmlAssetView, contentType, signalFactory);
    _htmlAssetView = htmlAssetView;
  }

  // -------------------- IContentLifecycle --------------------

  @Override
  public void onInView() {
    super.onInView();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
    loadContent();
  }

  @Override
  public void onNear(int offset, WindowLocation location) {
    super.onNear(offset, location);

    DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
    loadContent();
  }

  @Override
  public void onOutside() {
    super.onOutside();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
    unloadContent();
  }

  @Override
  public void onExitFar() {
    super.onExitFar();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
    unloadContent();
  }

  @Override
  public void onUnfocus() {
    super.onUnfocus();

    DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
    // While still FAR, NEAR or IN_VIEW the content stays loaded and is only marked to reload; in
    // OUTSIDE or EXIT_FAR it is unloaded. super.onUnfocus leaves _state unchanged, so this check
    // sees the current position.
    if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
      _htmlAssetView.forceNextReload();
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

  private void postExclusively(Runnable runnable) {
    synchronized(_loadContentLock) {
      // For example, onNear followed by onOutside before the view's thread runs them leaves only
      // the unload queued.
      removeSupercededCallbacks();
      _htmlAssetView.post(runnable);
    }
  }

  private void removeSupercededCallbacks() {
    _htmlAssetView.removeCallbacks(_unloadRunnable);
    _htmlAssetView.removeCallbacks(_loadRunnable);
  }

}
