/*
 * Declares the callbacks a gesture source delivers for touch events (down, show-press, single tap,
 * long press, fling, up and cancel) plus three scroll hooks that exchange integer vectors.
 * canScroll takes a requested delta and returns a ScrollDescriptor, allowScroll returns the delta
 * the listener accepts, and doScroll takes screen and offset vectors with a descriptor and returns
 * a vector. SimpleOnGestureListener also implements the platform double-tap callbacks and gives
 * every method a default that does nothing or reports the event as not handled.
 */
package com.evlaria.vector.free01.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
    /**
     * An integer x/y pair built on the platform point; the copy constructor copies the coordinates
     * into a new object rather than sharing the source instance.
     */
    static public class Vector2D extends android.graphics.Point {

        public Vector2D(int x, int y)  {
			super(x, y);
		}

		public Vector2D(Vector2D p) {
			super(p.x, p.y);
		}
    }
    
	/**
	 * Each descriptor gets its own zeroed consumed and delta vectors, so changing one descriptor
	 * never alters another.
	 */
	static public class ScrollDescriptor {
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}
	
	boolean onDown(MotionEvent e);
	
    void onShowPress(MotionEvent e);
    
    boolean onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY);
    
    boolean onUp(MotionEvent e);
    
    ScrollDescriptor canScroll(Vector2D delta);
    
    Vector2D allowScroll(Vector2D delta);
    
    Vector2D doScroll(Vector2D screen, Vector2D offset, ScrollDescriptor scrollDescriptor);

    void onCancel();
    
    static class SimpleOnGestureListener implements
    GestureDetector.OnDoubleTapListener, OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	
	    /**
	     * Returns null instead of a descriptor, so a listener that does not override this offers
	     * no scroll description.
	     */
	    public ScrollDescriptor canScroll(Vector2D delta) {
	    	return null;
	    }
	
	    /**
	     * Hands back the same delta object unchanged, so by default the full requested scroll is
	     * accepted.
	     */
	    public Vector2D allowScroll(Vector2D delta) {
	    	return delta;
	    }
	
	    public Vector2D doScroll(Vector2D screen, Vector2D offset, OnGestureListener.ScrollDescriptor scrollDescriptor) {
	    	return null;
	    }
	
	
		@Override
		public void onLongPress(MotionEvent e) {
	
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	
		@Override
		public boolean onUp(MotionEvent e) {
			return false;
		}
	
		@Override
		public void onCancel() {
		}
	}
}
