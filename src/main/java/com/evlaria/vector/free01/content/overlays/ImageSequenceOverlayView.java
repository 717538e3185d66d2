/*
 * Displays an image sequence overlay by turning the lifecycle delegate's near, in-view, far and
 * outside calls into load and unload, which start or end background decoding. Playback ticks,
 * scrubbing drags, taps and bound actions all go through showFrame, which records the wanted frame
 * index and starts the decode runnable if it is idle. That runnable keeps decoding until it has
 * caught up with the latest request, then swaps the result in and invalidates. onDraw, the decode
 * runnable, load, unload and showFrame share the decode fields under one lock, while playback
 * fields are touched only on the UI thread.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.ImageSequenceOverlay;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.PauseOverlayAction;
import com.evlaria.vector.free01.foliomodel.ResetOverlayAction;
import com.evlaria.vector.free01.foliomodel.StartOverlayAction;
import com.evlaria.vector.free01.foliomodel.StopOverlayAction;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.UiUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * An image sequence ("360") overlay: shows one frame of its images at a time, plays them at
 * framesPerSecond, and lets a horizontal drag turn through them. Frames are decoded on the
 * background executor, one at a time, only while the overlay is near or in view; the bitmap last
 * shown is reused for the next decode. Playback and drawing run on the UI thread.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget, ITrackableOverlay,
        HasOnGestureListener, HasOnDoubleTapListener {

    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    /**
     * The frames for the orientation given at construction, copied so the reversal for
     * reverseImageOrder leaves the overlay's own list untouched; empty when that orientation has
     * no assets, in which case nothing is decoded or played.
     */
    private final List<Asset> _frames;
    /**
     * Bytes for one frame times min(frame count, 2), e.g. twice the single-frame figure for a
     * 36-frame sequence; 0 with no frames or no size on the first asset.
     */
    private final int _memoryEstimate;
    /**
     * Time between playback ticks: at 24 frames per second, 1000 / 24 = 41.67 rounds to 42 ms.
     */
    private final long _frameDelayMs;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Guards the decode fields below; onDraw holds it too, so a bitmap is never decoded into while
     * it is drawn.
     */
    private final Object _decodeLock = new Object();
    /**
     * True from load until unload; a decode that finishes while it is false throws its result
     * away.
     */
    private boolean _loaded = false;
    /**
     * True while the decode runnable is queued or running, so at most one is in flight; further
     * requests only move _requestedFrame.
     */
    private boolean _decoding = false;
    /**
     * The frame index last asked for, which playback and scrubbing advance from even before its
     * bitmap has arrived; it outlives unload, so reloading resumes at the same frame.
     */
    private int _requestedFrame = 0;
    /**
     * The bitmap onDraw shows, or null before the first decode and after unload.
     */
    private Bitmap _currentBitmap = null;
    /**
     * The previously shown bitmap, handed to the next decode as the bitmap to reuse.
     */
    private Bitmap _spareBitmap = null;
    /**
     * Reused by onDraw for the destination rectangle on each draw.
     */
    private final Rect _canvasRect = new Rect();

    // Playback and scrubbing, UI thread only.
    private boolean _playing = false;
    /**
     * How many times playback has gone from the last frame back to 0 since play last reset it.
     */
    private int _wraps = 0;
    /**
     * Horizontal distance consumed since the last touch-down, summed across scroll calls.
     */
    private int _scrubDistance = 0;
    /**
     * Frame shown at touch-down; the scrub offset is counted from it rather than from the moving
     * current frame.
     */
    private int _scrubStartFrame = 0;

    /**
     * One playback tick: moves to the next frame, stops if an end rule is met, otherwise schedules
     * itself again after _frameDelayMs.
     */
    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_playing) {
                return;
            }
            // With 10 frames, last is 9; a tick at frame 9 gives next 10, which becomes 0 and
            // counts one wrap.
            final int last = _frames.size() - 1;
            int next = _requestedFrame + 1;
            if (next > last) {
                next = 0;
                _wraps++;
            }
            showFrame(next);
            // autoPlayStopAtLast ends at the last frame; otherwise it wraps, loopCount times when
            // that is positive and endlessly at 0.
            if ((_overlay.autoPlayStopAtLast && next == last)
                    || (!_overlay.autoPlayStopAtLast && _overlay.loopCount > 0 && _wraps >= _overlay.loopCount)) {
                // E.g. with loopCount 2 and no autoPlayStopAtLast, playback stops on the tick that
                // shows frame 0 for the second time.
                stop();
            } else {
                _threadUtils.postOnUiThread(this, _frameDelayMs, true);
            }
        }
    };

    /**
     * Each pass snapshots the wanted frame and the spare bitmap under the lock, decodes outside it
     * so onDraw is not held up, then publishes the result under the lock.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                final int frame;
                final Bitmap reusable;
                synchronized (_decodeLock) {
                    frame = _requestedFrame;
                    reusable = _spareBitmap;
                    // Taking the spare out of the field means unload cannot recycle it while it is
                    // being decoded into.
                    _spareBitmap = null;
                }

                // Reuse options are built from the spare bitmap only when one exists; the decoded
                // bitmap is read from the returned object's inBitmap and may be null.
                final Bitmap decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycleDelegate.getLifecycleState(),
                        _frames.get(frame), reusable != null ? _bitmapUtils.createOptionsToRecycle(reusable, 1) : null).inBitmap;

                synchronized (_decodeLock) {
                    if (!_loaded) {
                        // Unloaded while decoding: nothing is kept.
                        if (decoded != null) {
                            decoded.recycle();
                        }
                        _decoding = false;
                        return;
                    }
                    if (decoded != null) {
                        // The shown bitmap becomes the next spare, so no more than two bitmaps are
                        // held at a time.
                        _spareBitmap = _currentBitmap;
                        _currentBitmap = decoded;
                        // A posted invalidate, since this runs on the background executor rather
                        // than the UI thread.
                        UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                        // Readiness is reported only once a frame has actually been decoded.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    } else {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "Image sequence %s: frame %d did not decode", _overlay.id, frame);
                    }
                    // A frame asked for meanwhile is decoded next.
                    if (_requestedFrame == frame) {
                        _decoding = false;
                        return;
                    }
                }
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            // Each touch starts a new scrub from the frame shown now.
            _scrubDistance = 0;
            _scrubStartFrame = _requestedFrame;
            // The gesture is claimed only when swiping or tapping does something.
            return _overlay.swipeEnabled || _overlay.tapEnabled;
        }

        /**
         * Takes the horizontal part of a mostly horizontal drag.
         */
        @Override
        public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta) {
            OnGestureListener.ScrollDescriptor descriptor = null;
            if (_overlay.swipeEnabled && !_frames.isEmpty() && Math.abs(delta.x) >= Math.abs(delta.y)) {
                descriptor = new OnGestureListener.ScrollDescriptor();
                // All of x is consumed and y is passed on, so a vertical page scroll still works
                // during a scrub.
                descriptor.consumed.set(delta.x, 0);
                descriptor.delta.set(0, delta.y);
            }
            return descriptor;
        }

        /**
         * Turns one frame for each 1/n of the view's width dragged (n frames), so a drag across
         * the whole view turns through every frame once.
         */
        @Override
        public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D screen, final OnGestureListener.Vector2D offset,
                final OnGestureListener.ScrollDescriptor scrollDescriptor) {
            // Dragging ends playback before moving the frame.
            stop();
            _scrubDistance += scrollDescriptor.consumed.x;
            // Width 600 with 12 frames gives 50 px per frame; a 130 px drag from frame 3 reaches 3
            // + 130 / 50 = 5, and a -130 px drag reaches 3 - 2 = 1 because integer division
            // truncates toward zero. The max keeps the divisor at 1 px when the view is narrower
            // than the frame count.
            final int pixelsPerFrame = Math.max(1, getWidth() / _frames.size());
            int frame = _scrubStartFrame + _scrubDistance / pixelsPerFrame;
            if (_overlay.circularViewEnabled) {
                // Wraps negatives too: with 12 frames, -1 becomes ((-1 % 12) + 12) % 12 = 11 and
                // 13 becomes 1.
                frame = ((frame % _frames.size()) + _frames.size()) % _frames.size();
            } else {
                // Without circular view the frame is clamped to 0 .. size - 1, so dragging past an
                // end holds the end frame.
                frame = Math.max(0, Math.min(_frames.size() - 1, frame));
            }
            showFrame(frame);
            return scrollDescriptor.delta;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // When taps are disabled, false is returned so the tap is not claimed.
            if (!_overlay.tapEnabled) {
                return false;
            }
            _lifecycleDelegate.manuallyStart();
            // A tap toggles: a running sequence stops, a stopped one plays on from the shown
            // frame.
            if (_playing) {
                stop();
            } else {
                // The tracker start is reported with false here and with true from onAutoStart.
                _tracker.trackStart(false);
                play();
            }
            return true;
        }
    };

    public ImageSequenceOverlayView(final Article article, final ImageSequenceOverlay overlay, final Context context,
            final Orientation orientation, final BitmapUtils bitmapUtils, final ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Injection comes first: the lifecycle delegate below uses the injected services.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Portrait uses the portrait assets; any other orientation uses the landscape ones.
        final List<Asset> assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        _frames = assets != null ? new ArrayList<Asset>(assets) : new ArrayList<Asset>();
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // The first frame's size stands for all; at most two bitmaps are held.
        final Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
        // E.g. 30 frames count as 2 bitmaps and a single frame as 1, matching the current and
        // spare bitmaps held at most.
        _memoryEstimate = size == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * Math.min(_frames.size(), 2);

        _frameDelayMs = Math.round(1000f / overlay.framesPerSecond);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay,
                _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                // load is repeated here and in onNear; it does nothing once loaded.
                load();
            }

            @Override
            public void onNear(final int offset, final WindowLocation location) {
                super.onNear(offset, location);
                load();
            }

            @Override
            public void onFar(final int offset, final WindowLocation location) {
                super.onFar(offset, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Playback and frame fields belong to the UI thread, so losing focus stops and
                // rewinds there.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                        showFrame(0);
                    }
                });
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        play();
                    }
                });
            }
        };

        // With no frames nothing will ever decode, so the overlay reports itself fully ready here
        // instead of after a first decode.
        if (_frames.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    private void load() {
        synchronized (_decodeLock) {
            // Loading twice has no effect; the first decode is of _requestedFrame, so a reload
            // shows the frame left at unload.
            if (!_loaded) {
                _loaded = true;
                decodeRequestedFrame();
            }
        }
    }

    private void unload() {
        // Playback is stopped on the UI thread so no further frames are requested; the bitmaps are
        // then freed under the lock so onDraw cannot draw a recycled bitmap and a running decode
        // sees _loaded false and drops its result.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        synchronized (_decodeLock) {
            if (_loaded) {
                _loaded = false;
                if (_currentBitmap != null) {
                    _currentBitmap.recycle();
                    _currentBitmap = null;
                }
                if (_spareBitmap != null) {
                    _spareBitmap.recycle();
                    _spareBitmap = null;
                }
                // Readiness falls back only when frames exist, so an empty sequence stays ready as
                // set in the constructor.
                if (!_frames.isEmpty()) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }
        }
    }

    /**
     * Must hold _decodeLock.
     */
    private void decodeRequestedFrame() {
        // While a decode is running this does nothing; the running loop picks up the newer
        // _requestedFrame before it finishes.
        if (_loaded && !_decoding && !_frames.isEmpty()) {
            _decoding = true;
            _executor.execute(_decodeRunnable);
        }
    }

    private void showFrame(final int frame) {
        synchronized (_decodeLock) {
            // Asking for the frame already requested starts no decode.
            if (_requestedFrame != frame) {
                _requestedFrame = frame;
                decodeRequestedFrame();
            }
        }
    }

    /**
     * Plays from the current frame.
     */
    private void play() {
        // A single frame or an empty sequence does not play; _wraps restarts so loopCount counts
        // from this play.
        if (!_playing && _frames.size() > 1) {
            _playing = true;
            _wraps = 0;
            // The first tick comes after one frame delay, so the shown frame stays for a full
            // interval.
            _threadUtils.postOnUiThread(_playRunnable, _frameDelayMs, true);
        }
    }

    private void stop() {
        // The pending tick is removed as well, so it cannot post itself again; stopping twice does
        // nothing more.
        _playing = false;
        _threadUtils.removeUiThreadRunnable(_playRunnable);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        synchronized (_decodeLock) {
            if (_currentBitmap != null) {
                // Fit the frame into the view, centred.
                final float ratio = Math.min((float) getWidth() / _currentBitmap.getWidth(), (float) getHeight() / _currentBitmap.getHeight());
                // E.g. a 400 x 300 view and an 800 x 400 frame give ratio min(0.5, 0.75) = 0.5,
                // drawn 400 x 200 at left 0, top 50; nothing is drawn while no frame is decoded.
                final int width = Math.round(_currentBitmap.getWidth() * ratio);
                final int height = Math.round(_currentBitmap.getHeight() * ratio);
                final int left = (getWidth() - width) / 2;
                final int top = (getHeight() - height) / 2;
                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(_currentBitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type eventType) {
        // Actions run on the UI thread, where playback state lives; delegate.done is reached for
        // every action, including ones this view ignores.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    _tracker.trackStart(false);
                    play();
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    stop();
                } else if (action instanceof ResetOverlayAction) {
                    stop();
                    showFrame(0);
                }
                delegate.done();
            }
        }, 0L, false);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Reports that no layer type was applied.
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Memory is claimed only near or in view, matching the states in which frames are loaded.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The one listener object serves both the gesture and the double-tap callbacks.
        return _gestureListener;
    }
}
