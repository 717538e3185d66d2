package com.evlaria.vector.free01.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.content.IScalableContent;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.VisibilityOverrider;
import com.evlaria.vector.free01.jsapi.JsApiMediator;
import com.evlaria.vector.free01.jsapi.ReadingApiMediator;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.web.DpsWebChromeClient;
import com.evlaria.vector.free01.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * This class set up JavaScript communication with host application. JavaScript will call
 * java script interface to send commands to native application.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView
        implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    @Inject protected FolioViewGestureDetector _centralGestureDetector;
    @Inject protected FolioViewGestureListener _centralGestureListener;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject WebViewUtils _webViewUtils;
    @Inject protected SignalFactory _signalFactory;

    protected DpsWebViewGestureListener _localGestureListener = null;
    protected IContentLifecycle _lifecycleDelegate = null;
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;
    /**
     * uri represents the path to the content to display in the WebView.
     */
    protected Uri _uri = null;
    /**
     * namedAnchor represents the optional inline anchor in the path that we will load in the
     * WebView, if one is provided in the foliolink.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    protected boolean _hasLoaded = false;
    protected boolean _loadCompleted = false;
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity object) {
            if (object instanceof FolioActivity) {
                DpsAbstractWebView.this.onResume();
            }
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity object) {
            if (object instanceof FolioActivity) {
                DpsAbstractWebView.this.onPause();
            }
        }
    };
    private enum Direction { NONE, LEFT, RIGHT }
    private class GestureMotionState {
        public int offsetXPos = 0;   // Starting x position of motion used for directional change detection.
        public int prevXPos = 0;     // Previous x position.
        public Direction direction = Direction.NONE;    // Current swipe direction, either left or right.

        /**
         * Set current starting offsetX and direction
         */
        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            this.direction = Direction.NONE;
        }
    }
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent e : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(e);
                }
            }
        }
    };
    // FIELDS
    protected boolean _hasSentDownToWebView = false;
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private float _latestX;
    private float _latestY;
    private volatile boolean _downReturned;  // Set once the page has responded to the latest down event.
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();    // This used when dealing with SDK version 15. When the webview takes too many events to consume down, we'll want to send all the events we've been buffering.
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    private final int[] _viewLocation = new int[2];
    protected final ActivityLifecycleService _activityLifecycleService;

    public DpsAbstractWebView(Context context, String itemIdHash, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(itemIdHash);
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Toggle hardware graphics acceleration while the keyboard is accepting text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW,
                        "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Samples touch events coming from Central. Collects & replays events to appropriate target and makes determination
     * about which target gets the event depending on the context.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean consumeEvent = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
        }
        if (_userInteractionEnabled == false || _loadCompleted == false) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                    _userInteractionEnabled, _loadCompleted);
            consumeEvent = false;
        }
        else {
            int action = event.getActionMasked();   // Method to get which action generically (regardless of Pointers)
            // Get touch events
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                consumeEvent = false;
            }
            else {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    this.setGestureTarget(GestureTarget.WEBVIEW);  //Problem with ICS not scrolling if finger was not down. Solution, allow target to go to webview.
                    //set down event to be consumed due to canceling the event to stop scrolling.

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        MotionEvent cancelEvt = MotionEvent.obtain(_latestDownEvent);
                        cancelEvt.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvt);
                        super.onTouchEvent(_latestDownEvent);
                    }
                }

                int location[] = new int[2];
                this.getLocationOnScreen(location);
                if (action == MotionEvent.ACTION_DOWN) {
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, location);
                } else if (action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                    this.setLatestUpEvent(MotionEvent.obtain(event));
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN) {
                    if (_numUnansweredEvents > 3) {
                        DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                        int xEnd = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                        int yEnd = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
                        boolean webViewWillScroll = canWebViewScroll(xEnd, yEnd);
                        if (webViewWillScroll) {
                            this.setGestureTarget(GestureTarget.WEBVIEW);
                        }
                        else {
                            this.setGestureTarget(GestureTarget.CENTRAL);
                            for (MotionEvent motionEvent : _motionEventCache) {
                                DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, motionEvent.getRawX(), motionEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(motionEvent);
                            }
                            if (_latestDownEvent != null) {
                                MotionEvent motionEvent = MotionEvent.obtain(_latestDownEvent);
                                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                consumeTouchEvent(motionEvent);
                            }
                        }
                    } else {
                        //need to record up events occurring on page so they can be replayed to central at later time.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            postDelayed(_replayToCentral, 100L);
                        }
                    }
                    //record the events originally sent down in case central ends up taking them.
                    if (!_downReturned) {
                        _numUnansweredEvents++;
                        _motionEventCache.add(MotionEvent.obtain(event));
                    }
                }

                _latestX = event.getRawX();
                _latestY = event.getRawY();
                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
                routeEvent(event);
            }
        }
        return consumeEvent;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean success = false;
        switch (layerType) {
            case(View.LAYER_TYPE_HARDWARE):
            case(View.LAYER_TYPE_SOFTWARE):
                super.setLayerType(layerType, null);
                success = true;
                break;
        }
        return success;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // we don't have an estimate so return 0
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * On ICS, switches the view to a software layer when the x and y scale factors differ.
     */
    @Override
    public void setScalingFactor(float xFactor, float yFactor, Rect focalRect, boolean isFling) {
        // ICS did not deal with software layer for composing 3D content when scaling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Float.compare(xFactor, yFactor) != 0) {
            if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent e = getLatestDownEvent();
        this.setLatestDownEvent(null);
        return e;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent e = getLatestUpEvent();
        this.setLatestUpEvent(null);
        return e;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    public void setDownReturned(boolean returned) {
        _downReturned = returned;
        this.removeCallbacks(_replayToCentral);
    }

    public void consumeTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null) {
            super.onTouchEvent(motionEvent);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }
    // PROPERTIES

    public boolean isOffsetX() {
        return this.getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return this.getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return this._gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent() {
        return this.computeVerticalScrollExtent();
    }
    public int getVerticalScrollOffset() {
        return this.computeVerticalScrollOffset();
    }
    public int getVerticalScrollRange() {
        return this.computeVerticalScrollRange();
    }
    public int getHorizontalScrollExtent() {
        return this.computeHorizontalScrollExtent();
    }
    public int getHorizontalScrollOffset() {
        return this.computeHorizontalScrollOffset();
    }
    public int getHorizontalScrollRange() {
        return this.computeHorizontalScrollRange();
    }

    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s",
                _hasLoaded, _uri);
        boolean loaded = false;
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        if (false == _hasLoaded) {
            // make webview zoom to fit screen
            if (_scaleContentToFit == true) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }
            if (_useTransparentBackground == true) {
                setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // On ICS, transparent webviews are rendered in software.
                    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                String uri = null;
                Uri.Builder uriBuilder = _uri.buildUpon();
                uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));
                uri = uriBuilder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
                loadUrl(uri);
                _hasLoaded = true;
            }
            loaded = true;
            _activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(this._activityResumedHandler);

        }
        this.makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        return loaded;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s",
                _hasLoaded, _uri);
        _hasLoaded = false;
    }

    public void unloadContent() {
       DpsLog.d(DpsLogCategory.WEBVIEW,
                "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s",
                _hasLoaded, _uri);
        _lifecycleDelegate.addVisibilityBlocker(this);
        loadUrl("about:blank");
        _hasLoaded = false;
        _loadCompleted = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        _activityLifecycleService.getActivityPausedSignal().remove(this._activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(this._activityResumedHandler);
    }

    public void onPageFinished() {
        _loadCompleted = true;
    }

    void makeVisible() {
        this._lifecycleDelegate.removeVisibilityBlocker(this);
        // Simulate the scroll change to force the webview to repaint.
        this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
    }

    @SuppressLint("NewApi") void initViews(String itemIdHash) {
        _webViewUtils.applyViewerConfig(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        DpsWebViewJavascriptInterface jsInterface = new DpsWebViewJavascriptInterface(
                new JavascriptEventToViewerGesture(this), itemIdHash);
        this.addJavascriptInterface(jsInterface, "_adobedps_native_overlay");
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent event) {
        _latestDownEvent = event;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent event) {
        _latestUpEvent = event;
    }

    /**
     * Here we make the disambiguation between Central (viewer) and webView gestures.
     * Events go to the WebView unless the gesture target is Central, in which case moves may hand the
     * gesture back to the WebView when the view returns past its starting position.
     * @param event The touch event to route.
     */
    private void routeEvent(MotionEvent event) {
        if (this.getGestureTarget() == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);

                // Get movement direction
                if (_viewLocation[0] < _gestureMotionState.prevXPos) _gestureMotionState.direction = Direction.LEFT;
                else if (_viewLocation[0] > _gestureMotionState.prevXPos) _gestureMotionState.direction = Direction.RIGHT;

                // If the view crosses back over its starting position and the WebView can still scroll
                // that way, give the gesture to the WebView.
                if (_gestureMotionState.direction == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState))
                        setGestureTarget(GestureTarget.WEBVIEW);
                }
                else if (_gestureMotionState.direction == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState))
                        setGestureTarget(GestureTarget.WEBVIEW);
                }
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            }
            else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * This checks whether the web view can scroll in a specific the direction of the vector given by a change in x and y.
     * @param xDiff Difference between the previous x and the current x.
     * @param yDiff Difference between the previous y and the current y.
     * @return True if the webview can scroll in the direction of the finger, false otherwise.
     */
    private boolean canWebViewScroll(int xDiff, int yDiff) {
        boolean canScroll = false;
        float slope = 1;
        if (xDiff != 0) {
            slope = Math.abs((float) yDiff / (float) xDiff);
        }
        else if (yDiff != 0) {
            slope = Float.MAX_VALUE;
        }
        if (slope > 1) {
            int vScrollOffset = getVerticalScrollOffset();
            if (yDiff < 0){
                // Finger going down and scrolling up
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.",
                            vScrollOffset);
                    canScroll = true;
                }
            }
            else if (yDiff > 0) {
                // Finger up and scrolling down
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();
                if (vScrollExtent + vScrollOffset < vScrollRange) {
                    // Page is not at the range's extent (bottom)
                    int availableY = vScrollRange - (vScrollExtent + vScrollOffset); //how can I scroll down more?
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW,
                                "Finger UP / scrolling DOWN. Returning true since availableY =%d.",
                                availableY);
                        canScroll = true;
                    }
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.",
                        slope);
            }
        }
        else {
            // Slope of gesture is less than 1, thus it's primarily horizontal
            int hScrollOffset = getHorizontalScrollOffset();
            if (xDiff < 0) {
                // Touch going right, scrolling left
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.",
                            hScrollOffset);
                    canScroll = true;
                }
            }
            else if (xDiff > 0) {
                // Touch going left, scrolling right
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();
                if (hScrollExtent + hScrollOffset < hScrollRange) {
                    // Page is not at the range's extent (right edge of page)
                    int availableX = hScrollRange - (hScrollExtent + hScrollOffset); //how can I scroll right more?
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.",
                            availableX);
                    canScroll = true;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.",
                        slope);
            }
        }
        return canScroll;
    }

    private void resetGestureState(MotionEvent event, int[] location) {
        MotionEvent latestUpEvent = this.getLatestUpEvent();
        this.setLatestUpEvent(null);
        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }

        MotionEvent latestDownEvent = this.getLatestDownEvent();
        this.setLatestDownEvent(MotionEvent.obtain(event));
        if (latestDownEvent != null) {
            latestDownEvent.recycle();
        }

        // Simulate a scroll change so the webview updates its internal scroll position.
        this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
        _hasSentDownToWebView = false;
        this.setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

    /**
     * Enables Reading API JavaScript code in static HTML files.
     * @param enable Choose whether the Reading API will be available to static HTML files.
     */
    protected void setReadingApiEnabled(boolean enable) {
        // let JavaScript interact with java code
        if (enable) {
            this.addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            this.addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * Checks whether the webview can still scroll in the direction specified by the GestureMotionState.
     */
    private boolean willWebViewScroll(GestureMotionState gesture) {
        boolean webViewWillScroll = false;
        int contentWidth = this.computeHorizontalScrollRange(); // The horizontal extent of the rendered web page.
        int scrollX = this.getScrollX(); // the current horizontal scroll origin of your webview, from the left.
        int svWidth = this.getWidth(); // The width of the view part of the webview (not scrollable).
        if (gesture.direction == Direction.LEFT) {
            if (svWidth + scrollX < contentWidth) { // webview is moving left and there's still remaining content width that it can move over.
                webViewWillScroll = true;
            }
        }
        else if (gesture.direction == Direction.RIGHT) {
            if (scrollX != 0) { // webview is moving right and it hasn't moved all the way back to the left-aligned starting position.
                webViewWillScroll = true;
            }
        }
        return webViewWillScroll;
    }
}
