package com.evlaria.vector.free01.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A container that scrolls, snaps and zooms one content view in two dimensions. The content is a
 * grid of chunks (articles in the folio, pages in an article) given in unscaled units. Children
 * added to this view go into the content view with RelativeLayout.LayoutParams in unscaled units,
 * and are laid out multiplied by the current scale.
 * <p>
 * It never takes touches itself: FolioViewGestureListener routes the gestures to it through
 * getOnGestureListener, getOnDoubleTapListener and the scale callbacks.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener,
  HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, IScalableContent {

  public interface ScrollListener {
    /**
     * The positions are in unscaled content units.
     */
    void onScrollChanged(View view, int l, int t, int oldl, int oldt);
  }

  /**
   * Taps handed to the owner of the scroll view. Returning true consumes the tap.
   */
  public interface ScrollView2DGestureListener {
    boolean onSingleTapConfirmed(MotionEvent event);

    boolean onDoubleTap(MotionEvent event);
  }

  public enum SnappingType {
    NONE,
    HORIZONTAL_ONLY,
    VERTICAL_ONLY
  }

  public enum ViewportRegion {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
  }

  /**
   * BOUNCE lets a horizontal fling run past the edge and spring back; NONE stops it at the edge.
   */
  public enum OverscrollType {
    NONE,
    BOUNCE
  }

  private static final float DEFAULT_MAX_ZOOM = 4f;
  private static final int BOUNCE_DISTANCE = 50;
  /**
   * Scaled positions are rounded, so an edge that sits on a chunk boundary may be off by a pixel
   * or so. The viewport edges are moved inwards by this much before the chunk under them is taken.
   */
  private static final int EDGE_TOLERANCE = 2;
  /**
   * Fraction of a chunk within which a position counts as aligned when snapping after a fling.
   */
  private static final float SNAP_TOLERANCE = 0.01f;

  @Inject
  ScrollerFactory _scrollerFactory;

  private final OverScroller _scroller;
  private final ContentView _contentView;
  private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
  private ScrollView2DGestureListener _gestureListener = null;

  private SnappingType _snappingType = SnappingType.NONE;
  private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
  private int _chunkWidth = 0;
  private int _chunkHeight = 0;
  private float _chunksX = 1f;
  private float _chunksY = 1f;

  private boolean _scrollingEnabled = true;
  private boolean _scalingEnabled = true;
  private boolean _doubletapEnabled = true;

  /**
   * The scale is the scale handed in by setScalingFactor times this view's own zoom.
   */
  private float _anchorScale = 1f;
  private float _baseScale = 1f;
  private float _zoom = 1f;
  private float _minZoom = 1f;
  private float _maxZoom = DEFAULT_MAX_ZOOM;
  private float _defaultZoom = 1f;
  /**
   * Stands in for this view's size until it is laid out.
   */
  private final Rect _viewport = new Rect();
  private final int[] _location = new int[2];

  private final Runnable _animationStep = new Runnable() {
    @Override
    public void run() {
      if (_scroller.computeScrollOffset()) {
        scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
        ViewCompat.postOnAnimation(ScrollView2D.this, this);
      }
    }
  };

  private final OnGestureListener.SimpleOnGestureListener _gestureHandler =
    new OnGestureListener.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // A finger on the content stops any fling or snap in progress.
        finishAnimation();
        return true;
      }

      @Override
      public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
        if (!_scrollingEnabled) {
          return null;
        }
        // Consume what fits inside the bounds and hand the rest back to the outer scrollers.
        OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
        int x = clampX(getScrollX() + delta.x) - getScrollX();
        int y = clampY(getScrollY() + delta.y) - getScrollY();
        descriptor.consumed.set(x, y);
        descriptor.delta.set(delta.x - x, delta.y - y);
        return descriptor;
      }

      @Override
      public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D screen,
          OnGestureListener.Vector2D offset, OnGestureListener.ScrollDescriptor scrollDescriptor) {
        scrollTo(getScrollX() + scrollDescriptor.consumed.x, getScrollY() + scrollDescriptor.consumed.y);
        return scrollDescriptor.delta;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_scrollingEnabled) {
          return false;
        }
        // The velocity is the finger's; the content scrolls the other way.
        fling(-velocityX, -velocityY);
        return true;
      }

      @Override
      public boolean onUp(MotionEvent e) {
        // A fling started before onUp is left to run.
        if (_scroller.isFinished()) {
          snap(0f, 0f);
        }
        return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
          return true;
        }
        if (!_doubletapEnabled || !_scalingEnabled) {
          return false;
        }
        // Zoom in fully at the tap, or back to the default zoom when already zoomed in.
        getLocationOnScreen(_location);
        float zoom = _zoom > _defaultZoom ? _defaultZoom : _maxZoom;
        setZoom(zoom, e.getRawX() - _location[0], e.getRawY() - _location[1], true);
        snap(0f, 0f);
        return true;
      }
    };

  public ScrollView2D(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _scroller = _scrollerFactory.createOverScroller(context);
    _contentView = new ContentView(context);
    addView(_contentView);
  }

  public void addScrollListener(ScrollListener listener) {
    _scrollListeners.add(listener);
  }

  public void setGestureListener(ScrollView2DGestureListener listener) {
    _gestureListener = listener;
  }

  public void setHorizontalOverscrollType(OverscrollType type) {
    _horizontalOverscrollType = type;
  }

  public void setScrollingEnabled(boolean enabled) {
    _scrollingEnabled = enabled;
  }

  public void setScalingEnabled(boolean enabled) {
    _scalingEnabled = enabled;
  }

  public void setDoubletapEnabled(boolean enabled) {
    _doubletapEnabled = enabled;
  }

  /**
   * The limits are zoom factors on top of the scale given by setScalingFactor. The default zoom
   * is what setScaleToDefault returns to; applyDefault also applies it now.
   */
  public void setScalingLimits(float minZoom, float maxZoom, float defaultZoom, boolean applyDefault) {
    _minZoom = minZoom;
    _maxZoom = maxZoom;
    _defaultZoom = defaultZoom;
    if (applyDefault) {
      setScaleToDefault();
    }
  }

  public void setScaleToDefault() {
    if (_zoom != _defaultZoom) {
      setZoom(_defaultZoom, 0f, 0f, true);
    }
  }

  /**
   * The content is chunkWidth * chunksX by chunkHeight * chunksY in unscaled units. Snapping
   * settles the scroll position on chunk boundaries along the given axis.
   */
  public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX,
      int chunkHeight, float chunksY) {
    _snappingType = snappingType;
    _chunkWidth = chunkWidth;
    _chunksX = chunksX;
    _chunkHeight = chunkHeight;
    _chunksY = chunksY;
    requestLayout();
  }

  /**
   * Returns the chunk under the given edge of the viewport. Aligned on chunk i, LEFT and RIGHT
   * (or TOP and BOTTOM) both give i.
   */
  public int getChunkIndex(ViewportRegion region) {
    float scale = getScale();
    switch (region) {
      case LEFT:
        return chunkAt(getScrollX() + EDGE_TOLERANCE, _chunkWidth * scale, _chunksX);
      case RIGHT:
        return chunkAt(getScrollX() + getViewportWidth() - EDGE_TOLERANCE, _chunkWidth * scale, _chunksX);
      case TOP:
        return chunkAt(getScrollY() + EDGE_TOLERANCE, _chunkHeight * scale, _chunksY);
      default:
        return chunkAt(getScrollY() + getViewportHeight() - EDGE_TOLERANCE, _chunkHeight * scale, _chunksY);
    }
  }

  /**
   * Scrolls at once to a position given in unscaled content units.
   */
  public void scrollToScaledPosition(int x, int y) {
    float scale = getScale();
    scrollTo(clampX(Math.round(x * scale)), clampY(Math.round(y * scale)));
  }

  /**
   * Stops a fling or snap where it is, so that a programmatic scroll is not overridden by it.
   */
  public void finishAnimation() {
    _scroller.forceFinished(true);
    removeCallbacks(_animationStep);
  }

  public View getContentView() {
    return _contentView;
  }

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureHandler;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureHandler;
  }

  // -------------------- Scaling --------------------

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    if (_scalingEnabled) {
      finishAnimation();
    }
    return _scalingEnabled;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    getLocationOnScreen(_location);
    float zoom = Math.max(_minZoom, Math.min(_maxZoom, _zoom * detector.getScaleFactor()));
    setZoom(zoom, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    pushScale(true);
    snap(0f, 0f);
  }

  /**
   * The current scale of the enclosing content (or the folio scale) and its anchor. This view
   * draws its content at currentScale times its own zoom.
   */
  @Override
  public void setScalingFactor(float anchorScale, float currentScale, Rect unscaledViewportRect, boolean isForceSet) {
    if (unscaledViewportRect != null) {
      _viewport.set(unscaledViewportRect);
    }
    _anchorScale = anchorScale;
    if (currentScale != _baseScale) {
      float ratio = currentScale / _baseScale;
      _baseScale = currentScale;
      scrollTo(Math.round(getScrollX() * ratio), Math.round(getScrollY() * ratio));
      requestLayout();
    }
    pushScale(isForceSet);
  }

  /**
   * The children get their viewports from this view's own scroll position, so the enclosing
   * viewport is not needed here.
   */
  @Override
  public void setViewportWhenScaled(Rect unscaledViewportRect, boolean isForceSet) {
  }

  private float getScale() {
    return _baseScale * _zoom;
  }

  /**
   * Changes the zoom, keeping the content point under (focusX, focusY) in place.
   */
  private void setZoom(float zoom, float focusX, float focusY, boolean isFinal) {
    float ratio = zoom / _zoom;
    _zoom = zoom;
    requestLayout();
    scrollTo(clampX(Math.round((getScrollX() + focusX) * ratio - focusX)),
      clampY(Math.round((getScrollY() + focusY) * ratio - focusY)));
    pushScale(isFinal);
  }

  private void pushScale(boolean isFinal) {
    Rect viewport = getVisibleContentRect();
    for (int i = 0; i < _contentView.getChildCount(); i++) {
      View child = _contentView.getChildAt(i);
      if (child instanceof IScalableContent) {
        ((IScalableContent) child).setScalingFactor(_anchorScale * _defaultZoom, getScale(), viewport, isFinal);
      }
    }
  }

  private void pushViewport() {
    Rect viewport = getVisibleContentRect();
    for (int i = 0; i < _contentView.getChildCount(); i++) {
      View child = _contentView.getChildAt(i);
      if (child instanceof IScalableContent) {
        ((IScalableContent) child).setViewportWhenScaled(viewport, true);
      }
    }
  }

  /**
   * The visible part of the content, in the content view's (scaled) coordinates.
   */
  private Rect getVisibleContentRect() {
    return new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(),
      getScrollY() + getViewportHeight());
  }

  // -------------------- Scrolling --------------------

  private int getViewportWidth() {
    return getWidth() > 0 ? getWidth() : _viewport.width();
  }

  private int getViewportHeight() {
    return getHeight() > 0 ? getHeight() : _viewport.height();
  }

  private int getScaledContentWidth() {
    return Math.round(_chunkWidth * _chunksX * getScale());
  }

  private int getScaledContentHeight() {
    return Math.round(_chunkHeight * _chunksY * getScale());
  }

  private int clampX(int x) {
    return Math.max(0, Math.min(getScaledContentWidth() - getViewportWidth(), x));
  }

  private int clampY(int y) {
    return Math.max(0, Math.min(getScaledContentHeight() - getViewportHeight(), y));
  }

  private static int chunkAt(float position, float chunkSize, float chunks) {
    int lastChunk = Math.max(0, (int) Math.ceil(chunks) - 1);
    int chunk = chunkSize > 0 ? (int) Math.floor(position / chunkSize) : 0;
    return Math.max(0, Math.min(lastChunk, chunk));
  }

  /**
   * Snapping holds only at the default zoom; zoomed in, the content pans freely.
   */
  private boolean snapsHorizontally() {
    return _snappingType == SnappingType.HORIZONTAL_ONLY && _zoom <= _defaultZoom;
  }

  private boolean snapsVertically() {
    return _snappingType == SnappingType.VERTICAL_ONLY && _zoom <= _defaultZoom;
  }

  /**
   * A fling on a snapping axis moves to the next chunk boundary in its direction. Otherwise the
   * content flings freely within its bounds.
   */
  private void fling(float velocityX, float velocityY) {
    if (snapsHorizontally() || snapsVertically()) {
      snap(velocityX, velocityY);
    } else {
      int bounce = _horizontalOverscrollType == OverscrollType.BOUNCE ? BOUNCE_DISTANCE : 0;
      _scroller.fling(getScrollX(), getScrollY(), Math.round(velocityX), Math.round(velocityY),
        0, clampX(Integer.MAX_VALUE), 0, clampY(Integer.MAX_VALUE), bounce, 0);
      startAnimation();
    }
  }

  /**
   * Animates to the chunk boundary on the snapping axis: the next one in the direction of the
   * velocity, or the nearest one for a zero velocity.
   */
  private void snap(float velocityX, float velocityY) {
    int x = getScrollX();
    int y = getScrollY();
    float scale = getScale();
    if (snapsHorizontally()) {
      x = clampX(snapTarget(x, _chunkWidth * scale, velocityX));
    }
    if (snapsVertically()) {
      y = clampY(snapTarget(y, _chunkHeight * scale, velocityY));
    }
    if (x != getScrollX() || y != getScrollY()) {
      _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
      startAnimation();
    }
  }

  private static int snapTarget(int position, float chunkSize, float velocity) {
    if (chunkSize <= 0) {
      return position;
    }
    float index = position / chunkSize;
    float target;
    if (velocity > 0) {
      target = (float) Math.ceil(index - SNAP_TOLERANCE);
    } else if (velocity < 0) {
      target = (float) Math.floor(index + SNAP_TOLERANCE);
    } else {
      target = Math.round(index);
    }
    return Math.round(target * chunkSize);
  }

  private void startAnimation() {
    removeCallbacks(_animationStep);
    ViewCompat.postOnAnimation(this, _animationStep);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    float scale = getScale();
    for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
      listener.onScrollChanged(this, Math.round(l / scale), Math.round(t / scale),
        Math.round(oldl / scale), Math.round(oldt / scale));
    }
    pushViewport();
  }

  // -------------------- Layout --------------------

  /**
   * Every child but the content view itself goes into the content view.
   */
  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    if (child == _contentView) {
      super.addView(child, index, params);
    } else {
      _contentView.addView(child, index, params);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
      getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    _contentView.measure(MeasureSpec.makeMeasureSpec(getScaledContentWidth(), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(getScaledContentHeight(), MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    scrollTo(clampX(getScrollX()), clampY(getScrollY()));
    pushViewport();
  }

  /**
   * Lays its children out at their unscaled RelativeLayout bounds times the current scale.
   */
  private class ContentView extends RelativeLayout {
    ContentView(Context context) {
      super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
      // A scalable child takes the current scale before it is attached.
      if (child instanceof IScalableContent) {
        ((IScalableContent) child).setScalingFactor(_anchorScale * _defaultZoom, getScale(),
          getVisibleContentRect(), true);
      }
      super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      float scale = getScale();
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        child.measure(MeasureSpec.makeMeasureSpec(Math.round(params.width * scale), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(Math.round(params.height * scale), MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      float scale = getScale();
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        if (child.getVisibility() != GONE) {
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
          child.layout(Math.round(params.leftMargin * scale), Math.round(params.topMargin * scale),
            Math.round((params.leftMargin + params.width) * scale),
            Math.round((params.topMargin + params.height) * scale));
        }
      }
    }
  }
}
