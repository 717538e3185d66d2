/*
 * Contract for content that follows window lifecycle callbacks, tracks focus and ready state,
 * notifies ready-to-display handlers and hides its view through visibility blockers.
 */
package com.evlaria.vector.free01.content.delegates;

import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.signal.Signal;

public interface IContentLifecycle {

  enum ReadyState {
    NONE,
    PARTIAL,
    FULL,
  }

  /**
   * Declaration order matters because delegates compare ordinals: FAR, NEAR and IN_VIEW rank above
   * OUTSIDE, and EXIT_FAR ranks lowest.
   */
  enum LifecycleState {
    EXIT_FAR,
    OUTSIDE,
    FAR,
    NEAR,
    IN_VIEW,
  }

  void onFocus();

  void onUnfocus();

  void onInView();

  void onOutside();

  void onFar(int offset, WindowLocation location);

  void onNear(int offset, WindowLocation location);

  void onExitFar();

  boolean isFocused();

  LifecycleState getLifecycleState();

  ReadyState getReadyState();

  void setReadyState(ReadyState readyState);

  void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

  void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

  boolean addVisibilityBlocker(Object object);

  boolean removeVisibilityBlocker(Object object);

  Signal<Integer> getChangingVisibilitySignal();

}
