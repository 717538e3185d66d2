package com.evlaria.vector.free01.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one listener behind FolioViewGestureDetector. On each down it hit-tests the views under the
 * touch, in screen coordinates, and routes the gesture to those that take part: scrolls go from
 * the innermost view outwards, each passing on what it did not consume; taps and double taps go to
 * each view until one handles them, and otherwise to the unhandled listener; a pinch goes to the
 * innermost scalable view under it.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener,
  GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

  private WeakReference<View> _root = new WeakReference<View>(null);
  private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

  /**
   * The views under the last down, innermost first. It is kept after the up, because the
   * confirmed single tap and the double tap arrive after it.
   */
  private final List<View> _hitViews = new ArrayList<View>();
  /**
   * The listeners that scrolled during the current gesture; they get its fling.
   */
  private final Set<OnGestureListener> _scrolledListeners = new HashSet<OnGestureListener>();
  private final Set<OnGestureListener> _cancelledListeners = new HashSet<OnGestureListener>();
  /**
   * A view that handled the tap on its up (a button) keeps the confirmed tap from the others.
   */
  private boolean _singleTapUpHandled = false;
  private float _scrollRemainderX = 0f;
  private float _scrollRemainderY = 0f;
  private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
  private final int[] _location = new int[2];

  @Inject
  public FolioViewGestureListener() {
  }

  public void setRoot(View root) {
    _root = new WeakReference<View>(root);
  }

  public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
    _unhandledOnDoubleTapListener = listener;
  }

  // -------------------- Gestures --------------------

  @Override
  public boolean onDown(MotionEvent e) {
    _hitViews.clear();
    _scrolledListeners.clear();
    _cancelledListeners.clear();
    _singleTapUpHandled = false;
    _scrollRemainderX = 0f;
    _scrollRemainderY = 0f;
    View root = _root.get();
    if (root != null) {
      collectViewsUnder(root, e.getRawX(), e.getRawY(), _hitViews);
    }
    for (OnGestureListener listener : getGestureListeners()) {
      listener.onDown(e);
    }
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    for (OnGestureListener listener : getGestureListeners()) {
      listener.onShowPress(e);
    }
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    boolean handled = false;
    for (OnGestureListener listener : getGestureListeners()) {
      handled |= listener.onSingleTapUp(e);
    }
    _singleTapUpHandled = handled;
    return handled;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    for (OnGestureListener listener : getGestureListeners()) {
      listener.onLongPress(e);
    }
  }

  /**
   * The delta goes through allowScroll of every listener, then each listener in turn, innermost
   * first, consumes what it can and passes the rest outwards. A listener that does not scroll is
   * cancelled once, as its tap is over.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    _scrollRemainderX += distanceX;
    _scrollRemainderY += distanceY;
    OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(Math.round(_scrollRemainderX),
      Math.round(_scrollRemainderY));
    _scrollRemainderX -= remaining.x;
    _scrollRemainderY -= remaining.y;

    List<OnGestureListener> listeners = getGestureListeners();
    for (OnGestureListener listener : listeners) {
      OnGestureListener.Vector2D allowed = listener.allowScroll(remaining);
      remaining = allowed != null ? allowed : new OnGestureListener.Vector2D(0, 0);
    }

    OnGestureListener.Vector2D screen = new OnGestureListener.Vector2D(Math.round(e2.getRawX()),
      Math.round(e2.getRawY()));
    OnGestureListener.Vector2D offset = new OnGestureListener.Vector2D(
      Math.round(e2.getRawX() - e1.getRawX()), Math.round(e2.getRawY() - e1.getRawY()));
    boolean scrolled = false;
    for (OnGestureListener listener : listeners) {
      OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));
      if (descriptor == null) {
        if (_cancelledListeners.add(listener)) {
          listener.onCancel();
        }
      } else if (descriptor.consumed.x != 0 || descriptor.consumed.y != 0) {
        OnGestureListener.Vector2D rest = listener.doScroll(screen, offset, descriptor);
        remaining = rest != null ? rest : descriptor.delta;
        _scrolledListeners.add(listener);
        scrolled = true;
      }
    }
    return scrolled;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean handled = false;
    for (OnGestureListener listener : _scrolledListeners) {
      handled |= listener.onFling(e1, e2, velocityX, velocityY);
    }
    return handled;
  }

  /**
   * Called by FolioViewGestureDetector for every up.
   */
  public boolean onUp(MotionEvent e) {
    boolean handled = false;
    for (OnGestureListener listener : getGestureListeners()) {
      handled |= listener.onUp(e);
    }
    _scrolledListeners.clear();
    return handled;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (_singleTapUpHandled) {
      return true;
    }
    for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners()) {
      if (listener.onSingleTapConfirmed(e)) {
        return true;
      }
    }
    return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e);
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners()) {
      if (listener.onDoubleTap(e)) {
        return true;
      }
    }
    return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e);
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners()) {
      if (listener.onDoubleTapEvent(e)) {
        return true;
      }
    }
    return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e);
  }

  // -------------------- Scaling --------------------

  /**
   * The first scale listener under the focus point, innermost first, that accepts the pinch gets
   * the rest of it.
   */
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    _scaleTarget = null;
    List<View> views = new ArrayList<View>();
    View root = _root.get();
    if (root != null) {
      collectViewsUnder(root, detector.getFocusX(), detector.getFocusY(), views);
    }
    for (View view : views) {
      if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
        ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;
        if (listener.onScaleBegin(detector)) {
          _scaleTarget = listener;
          break;
        }
      }
    }
    return _scaleTarget != null;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    return _scaleTarget != null && _scaleTarget.onScale(detector);
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    if (_scaleTarget != null) {
      _scaleTarget.onScaleEnd(detector);
      _scaleTarget = null;
    }
  }

  // -------------------- Hit testing --------------------

  /**
   * Adds the views under the screen point that take part in gestures, innermost first, and the
   * topmost of overlapping siblings first. Hidden views and their children are skipped, unless
   * they act as visible.
   */
  private void collectViewsUnder(View view, float screenX, float screenY, List<View> out) {
    boolean visible = view.getVisibility() == View.VISIBLE
      || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
    if (!visible) {
      return;
    }
    view.getLocationOnScreen(_location);
    float x = screenX - _location[0];
    float y = screenY - _location[1];
    if (x < 0 || y < 0 || x >= view.getWidth() * view.getScaleX() || y >= view.getHeight() * view.getScaleY()) {
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        collectViewsUnder(group.getChildAt(i), screenX, screenY, out);
      }
    }
    if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
        || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
      out.add(view);
    }
  }

  private List<OnGestureListener> getGestureListeners() {
    List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();
    for (View view : _hitViews) {
      if (view instanceof HasOnGestureListener) {
        listeners.add(((HasOnGestureListener) view).getOnGestureListener());
      }
    }
    return listeners;
  }

  private List<GestureDetector.OnDoubleTapListener> getDoubleTapListeners() {
    List<GestureDetector.OnDoubleTapListener> listeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
    for (View view : _hitViews) {
      if (view instanceof HasOnDoubleTapListener) {
        listeners.add(((HasOnDoubleTapListener) view).getOnDoubleTapListener());
      }
    }
    return listeners;
  }
}
