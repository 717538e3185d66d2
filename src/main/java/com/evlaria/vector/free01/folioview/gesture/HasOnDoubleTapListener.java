package com.evlaria.vector.free01.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that wants single-tap-confirmed and double-tap events from the central gesture routing.
 */
public interface HasOnDoubleTapListener {
  GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
