/*
 * Drawer layout that tells its listener when a drawer starts opening, takes whole touch gestures
 * that begin near the left screen edge or happen while the left drawer is visible, and always
 * measures with exact sizes. setDrawerListener must receive a DpsDrawerListener before openDrawer
 * is called, since openDrawer calls it through the cast field.
 */
package com.evlaria.vector.free01.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;

public class FolioDrawerLayout extends DrawerLayout {

  private DpsDrawerListener _drawerListener = null;

  public abstract static class DpsDrawerListener extends SimpleDrawerListener {
    public abstract void onDrawerOpening(int drawerView);
  }

  public FolioDrawerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void openDrawer(int gravity) {
    super.openDrawer(gravity);
    _drawerListener.onDrawerOpening(gravity);
  }

  public void setDrawerListener (DrawerListener listener) {
    super.setDrawerListener(listener);
    _drawerListener = (DpsDrawerListener)listener;
  }

  // if the gesture starts inside the swipe-open zone, consume the entire gesture
  public boolean onTouchEvent(MotionEvent ev) {
    // A down below the threshold in raw screen x, e.g. at 20 px with a 48 px threshold, marks the
    // gesture; every later event is then consumed until UP or CANCEL clears the flag.
    if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < SWIPE_OPEN_THRESHOLD) {
      _forceConsumeGesture = true;
    }

    if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
      _forceConsumeGesture = (ev.getAction()  != MotionEvent.ACTION_UP &&
                              ev.getAction() != MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(ev);
      return true;
    }

    return false;
  }

  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Touches are intercepted only while the left drawer shows, so child views receive them
    // otherwise.
    return isDrawerVisible(Gravity.LEFT) ? super.onInterceptTouchEvent(ev) : false;
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // DrawerLayout requires exact measure specs, so any mode is replaced by EXACTLY with the given
    // size.
    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

  }

  /**
   * Computed once when the class loads, from a dimension resource rounded to whole pixels.
   */
  private static final int SWIPE_OPEN_THRESHOLD =
      Math.round(MainApplication.getAppContext()
        .getResources().getDimension(R.dimen.swipe_open_threshold));
  private boolean _forceConsumeGesture = false;
}
