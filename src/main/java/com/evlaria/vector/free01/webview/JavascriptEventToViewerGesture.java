package com.evlaria.vector.free01.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Handler for any JavaScript-posted events over the WebView's JS Bridge.
 * As appropriate, will dynamically modify the logic of GestureTarget depending on the real-time results.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    /*
     * Injected services
     */

    @Inject FolioViewGestureDetector _centralGestureDetector;

    /*
     * Member variables
     */

    private final DpsAbstractWebView _webView;

    /*
     * Constructor
     */

    public JavascriptEventToViewerGesture(DpsAbstractWebView webView)
    {
        // The detector is injected before any event can arrive.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    /*
     * Overridden methods
     */

    /**
     * Handle any events that the JS layer decides are relevant to propagate up to the overall system
     * for this specific ViewNode.
     */
    @Override
    public void onJSEvent(String eventName, final int screenX, final int screenY, final int deltaX, final int deltaY, final boolean consumed)
    {
        if ("touchstart".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // The down event is marked as returned only on API level 15.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // If JS consumed the move, or the page can still scroll that way, the web view keeps
            // the gesture.
            if (consumed || canScroll(screenX, screenY, deltaX, deltaY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // When no one claimed the gesture, the handoff is posted to the main looper, because
            // touch events and view state belong to the UI thread.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Create the (acceptable) fake-swipe here. This logic originates from the DOWN touch event, so
                        // grab it if cached:
                        final MotionEvent ev = _webView.retrieveLatestDownEventForConsumption();

                        // Check if the touch listener was still interested:
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            // Move this gesture onto the central:
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            // Setting CENTRAL first makes later touchmove events fail the UNKNOWN
                            // check, so no new handoff is posted.
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            // ev is null when no down event is cached or it was already taken.
                            if (ev != null) {
                                // Fake it 'til ya make it...
                                ev.setLocation(ev.getRawX(), ev.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        ev.hashCode(), ev.getAction(), ev.getX(), ev.getY(), ev.getRawX(), ev.getRawY());
                                // The location was replaced with raw screen coordinates before
                                // this. The retrieved event is owned here and is recycled after
                                // use.
                                _centralGestureDetector.onTouchEvent(ev);
                                ev.recycle();
                            }

                            // Send a fake move to the central detector, then cancel the gesture in the webView:
                            MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                                        _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(),
                                    moveEvent.getRawX(), moveEvent.getRawY());
                            // The move uses zero down and event times at the latest touch
                            // position, so the central detector continues from there.
                            _centralGestureDetector.onTouchEvent(moveEvent);

                            // The cancel copies the move's position so the web view ends its own
                            // gesture at the same point.
                            MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);

                            // Both events were obtained here and must be recycled exactly once
                            // after they are sent.
                            cancelEvent.recycle();
                            moveEvent.recycle();
                        }
                        else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }
        else if ("touchend".equals(eventName) || "touchcancel".equals(eventName) || "touchleave".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the web view used the gesture, the up event is sent as a cancel, so the
                    // central detector closes the gesture without acting on it.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        // The WebView consumed this in some way, simply cancel it:
                        MotionEvent ev = _webView.retrieveLatestUpEventForConsumption();
                        if (ev != null) {
                            ev.setAction(MotionEvent.ACTION_CANCEL);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    ev.hashCode(), ev.getAction(), ev.getX(), ev.getY(), ev.getRawX(), ev.getRawY());
                            _centralGestureDetector.onTouchEvent(ev);
                            ev.recycle();
                        }
                    }
                    else {
                        // The JS layer did not use the gesture, so apply one back to DPS:
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The nested post defers the replay until messages already queued
                                // have run. Down is sent before up, so the detector sees a
                                // complete gesture.
                                MotionEvent ev = _webView.retrieveLatestDownEventForConsumption();
                                if (ev != null) {
                                    // Replay the cached down event so the central detector sees a full gesture:
                                    _centralGestureDetector.onTouchEvent(ev);
                                    ev.recycle();
                                }

                                ev = _webView.retrieveLatestUpEventForConsumption();
                                if (ev != null) {
                                    _centralGestureDetector.onTouchEvent(ev);
                                    ev.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int screenX, int screenY, int deltaX, int deltaY)
    {
        // calculate gradient |m| for the movement Y = m(x)
        // result of m < 1 means that movement is closer to being horizontal
        // result of m >= 1 means that movement is closer to being vertical
        int m = Integer.MAX_VALUE;
        // With deltaX of 0, m stays at Integer.MAX_VALUE and the move counts as vertical.
        if (deltaX != 0) {
            // This is integer division: deltaY 3, deltaX 4 gives 0 (horizontal), and deltaY 5,
            // deltaX 4 gives 1 (vertical).
            m = Math.abs(deltaY / deltaX);
        }

        // Only positive screen positions and positive deltas count, so a move with a negative
        // delta never reports scrollable.
        boolean canScroll = false;

        // check to see if webview can be scrolled right or left
        if (m < 1 && _webView.isOffsetX() && screenX > 0 && deltaX > 0) {
            canScroll = true;
        }

        // check to see if webview can be scrolled up or down
        if (m >= 1 && _webView.isOffsetY() && screenY > 0 && deltaY > 0) {
            canScroll = true;
        }

        return canScroll;
    }
}
