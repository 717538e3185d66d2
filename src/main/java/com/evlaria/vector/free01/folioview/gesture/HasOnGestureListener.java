package com.evlaria.vector.free01.folioview.gesture;

/**
 * A view that takes part in the central gesture routing. FolioViewGestureListener hit-tests the
 * views under a touch and hands the gesture to each listener found this way.
 */
public interface HasOnGestureListener {
  OnGestureListener getOnGestureListener();
}
