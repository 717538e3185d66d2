package com.evlaria.vector.free01.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the folio scroll view. It reports its size, because the folio layout
 * depends on the size of the frame.
 */
public class FolioView extends FrameLayout {

  public interface OnSizeChangedListener {
    void onSizeChanged(int w, int h);
  }

  private OnSizeChangedListener _onSizeChangedListener = null;

  public FolioView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnSizeChangedListener(OnSizeChangedListener listener) {
    _onSizeChangedListener = listener;
  }

  /**
   * The listener is posted rather than called here, because it adds children and sets layout
   * params, which must not happen inside a layout pass.
   */
  @Override
  protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (_onSizeChangedListener != null) {
      post(new Runnable() {
        @Override
        public void run() {
          _onSizeChangedListener.onSizeChanged(w, h);
        }
      });
    }
  }
}
