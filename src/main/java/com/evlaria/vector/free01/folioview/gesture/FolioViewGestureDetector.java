/*
 * Sends each touch event to a scale detector first and to the base Android gesture detector only
 * when no two-finger scale is in progress. It also tracks two shared flags: whether a pointer is
 * being handled, which callers may also set, and whether a scale happened, which is cleared at the
 * next down or 100 ms after the up on the main looper.
 */
package com.evlaria.vector.free01.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper class of multiple gesture detectors
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {
  private FolioViewScaleGestureDetector _scaleGestureDetector;
  private FolioViewGestureListener _gestureListener;
  private boolean _dpsHandlingPointer = false;

  private boolean _isScaling = false;
  private final Handler _mainLoopHandler = new Handler(Looper.getMainLooper());
  private Runnable _resetIsScaling = new Runnable() {
    @Override
    public void run() {
      _isScaling = false;
    }
  };

  @Inject
  public FolioViewGestureDetector(Context c, FolioViewGestureListener listener) {
    super(c, listener);

    if (listener == null) {
      throw new IllegalArgumentException("Listener must not be null.");
    }

    // Holding a finger still never reaches the listener as a long press.
    setIsLongpressEnabled(false);

    _gestureListener = listener;

    // Create our own scale gesture detector
    _scaleGestureDetector = new FolioViewScaleGestureDetector(c, _gestureListener);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    // Fed every event, even when the base detector is skipped, so it keeps tracking all pointers.
    _scaleGestureDetector.onTouchEvent(event);
    // With a third finger down the event goes to the base detector even mid-scale.
    if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
      result = true;
      _isScaling = true;
    } else {
      result = super.onTouchEvent(event) | result;
    }

    // Track pointer state and forward the up event to the listener
    final int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        _dpsHandlingPointer = true;
        _isScaling = false;
        // Drops a reset still pending from the last up so it cannot clear the flag during a new
        // scale.
        _mainLoopHandler.removeCallbacks(_resetIsScaling);
        break;
      case MotionEvent.ACTION_UP:
        result |= _gestureListener.onUp(event);
        _dpsHandlingPointer = false;
        _mainLoopHandler.postDelayed(_resetIsScaling, 100);
        break;
      case MotionEvent.ACTION_CANCEL:
        _dpsHandlingPointer = false;
        break;
    }
    return result;
  }

  public boolean isDpsHandlingPointer() {
    return _dpsHandlingPointer;
  }

  public void setDpsHandlingPointer(boolean isHandler) {
    _dpsHandlingPointer = isHandler;
  }

  public boolean isScaling() {
    return _isScaling;
  }
}
