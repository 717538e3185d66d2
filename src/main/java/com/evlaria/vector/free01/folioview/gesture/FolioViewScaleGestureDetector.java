package com.evlaria.vector.free01.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for the folio view. The scale callbacks go to the central gesture listener,
 * which hands them to the scalable view under the pinch.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {
  public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
    super(context, listener);
  }
}
