/*
 * Draws an audio overlay whose image follows playback progress, and toggles play or pause on a
 * single tap while the overlay is in view. Playback itself lives in an AudioPlayable. It is reused
 * from MediaPlaybackManager when the manager still holds one for the same article and overlay, and
 * created here otherwise. A subclassed OverlayLifecycleDelegate turns progress updates on when the
 * overlay is in view or near, and off when it is far, outside or exiting far. Each progress
 * callback picks an asset, queues it as _nextAsset and hands decoding to the background executor;
 * the decoded options become _nextOptions, which onDraw on the UI thread swaps in as current. The
 * asset and options slots are shared across threads and are read or written under _swapLock.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.IPlayableContent;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.MediaUtils;
import com.evlaria.vector.free01.utils.UiUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.List;

// ----------------------------------------------------------------
/**
 * An overlay that plays or pauses an audio clip on tap and shows images
 * according to the playback progress.
 */
// ----------------------------------------------------------------
public class AudioOverlayView extends View implements ITrackableOverlay, IOverlayView, IOverlayActionTarget,
        HasOnDoubleTapListener, HasOnGestureListener {
    // ----------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------
    private final Article _article;

    /**
     * Overlay data that supplies the asset lists, the autostart settings and whether playback
     * continues in the background.
     */
    private final AudioOverlay _overlay;

    private final BackgroundExecutor _executor;

    private final ThreadUtils _threadUtils;

    private final com.evlaria.vector.free01.image.BitmapFactory _bitmapFactory;

    /**
     * Options whose inBitmap is the image onDraw draws now; _currentAsset is the asset it was
     * decoded from.
     */
    private BitmapFactory.Options _currentOptions = null;

    private Asset _currentAsset = null;

    /**
     * Decoded result waiting to be swapped in by the next onDraw. While this or _nextAsset is set,
     * progress updates are parked in _pendingProgressUpdate instead of being processed.
     */
    private BitmapFactory.Options _nextOptions = null;

    private Asset _nextAsset = null;

    /**
     * Options of the image that was current before the last swap, handed to the next decode as its
     * options and then cleared.
     */
    private BitmapFactory.Options _swapOptions = null;

    /**
     * Guards the asset and options slots and _pendingProgressUpdate across the progress callback,
     * the background decode and onDraw.
     */
    private final Object _swapLock = new Object();

    private final Rect _canvasRect = new Rect();

    /**
     * Bytes reported by getMemoryEstimate for the near and in-view states; fixed at construction.
     */
    private final int _memoryEstimate;

    private final List<Asset> _playAssets;

    private final List<Asset> _pauseAssets;

    /**
     * Latest progress values that arrived while a swap was pending. Only the newest is kept, since
     * each arrival overwrites the fields.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    /**
     * Playback state and controls, assigned in the constructor and used by every lifecycle,
     * gesture and action callback.
     */
    private AudioPlayable _audioPlayable = null;

    /**
     * True after enableProgressUpdates(true) until enableProgressUpdates(false); it keeps repeated
     * calls with the same value from redoing the work.
     */
    private boolean _progressUpdatesEnabled = false;

    private final OverlayLifecycleDelegate _lifecycle;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    // END Members

    // ----------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------
    public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation,
            OverlayBindingActionService bindingActionService, BackgroundExecutor executor,
            ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils,
            MediaPlaybackManager playbackManager, InstantViewingUtils instantViewingUtils,
            com.evlaria.vector.free01.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils,
            SignalFactory signalFactory) {
        // Picks the asset lists for the orientation, sizes the memory estimate, reuses or creates
        // the AudioPlayable, then builds the lifecycle delegate and gesture listener, whose
        // callbacks all use _audioPlayable.
        super(context);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        this.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape are handled and any other orientation throws; the chosen
        // lists may still be null, which later code checks.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay "
                        + _overlay.id);
        }

        // The estimate is zero when there are no pause assets or the first one has no size; the
        // first pause asset's size stands for all of them.
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension size = _pauseAssets.get(0).size;
            if (size == null) {
                _memoryEstimate = 0;
            } else {
                // No more than 2 images cached even if there are more images.
                final int numCacheImages = Math.min(_pauseAssets.size(), 2);
                // Example: three pause assets count as two images, so the estimate is twice the
                // per-bitmap size for that width and height.
                _memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * numCacheImages;
            }
        }

        // Reuse a playable for this overlay that the playback manager still
        // holds: the background audio playable when
        // continuePlayingInBackground is set, otherwise the focus content.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudioPlayable = playbackManager.getBackgroundAudioPlayable();
            // Both the article id and the overlay id must match, so a playable belonging to
            // another overlay is not taken over.
            if (backgroundAudioPlayable != null
                    && backgroundAudioPlayable.getArticle().getId().equals(_article.getId())
                    && backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundAudioPlayable;
            }
        } else {
            IPlayableContent focusPlayable = playbackManager.getFocusContent();
            if (focusPlayable instanceof AudioPlayable
                    && ((AudioPlayable) focusPlayable).getArticle().getId().equals(_article.getId())
                    && ((AudioPlayable) focusPlayable).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) focusPlayable;
            }
        }

        // With no reusable playable, a fresh one gets its own tracker and the pause asset count,
        // which is zero when that list is null.
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(),
                    tracker, threadUtils, mediaUtils, playbackManager, instantViewingUtils);
        }

        // The subclass ties progress updates to proximity: in view and near enable them, while
        // far, outside and exiting far disable them and free decoded images.
        _lifecycle = new OverlayLifecycleDelegate(this, bindingActionService, _overlay.autoStart,
                _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int offset, WindowLocation location) {
                super.onNear(offset, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int offset, WindowLocation location) {
                super.onFar(offset, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Audio marked to continue in the background keeps playing after focus is lost;
                // other audio is reset and released.
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Progress above zero means playback already began, so autostart neither restarts
                // it nor tracks a second start.
                if (_audioPlayable.getProgress() > 0) {
                    return;
                }

                // Tracking and play are done on the UI thread; from another thread they are posted
                // with no delay.
                if (!_threadUtils.isMainThread()) {
                    _threadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _audioPlayable.getTracker().trackStart(true);
                            _audioPlayable.getPlayDelegate().play();
                        }
                    }, 0L, false);
                } else {
                    _audioPlayable.getTracker().trackStart(true);
                    _audioPlayable.getPlayDelegate().play();
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Nothing has to be loaded first, so the overlay is always
                // fully ready.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While playing, the blocker is refused and false returned, so visibility is not
                // blocked while audio plays.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false; // Never block visibility when we're playing
                }

                return super.addVisibilityBlocker(blocker);
            }

        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event is claimed only when in view; returning false otherwise leaves
                // the gesture, and so the tap, unhandled here.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }

                // A tap counts as a manual start before the state is toggled: paused or reset
                // plays, playing pauses, and any other state throws.
                _lifecycle.manuallyStart();
                IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                switch (playDelegate.getPlayState()) {
                    case PAUSED:
                    case RESET:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                        playDelegate.play();
                        break;
                    case PLAYING:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                        playDelegate.pause();
                        break;
                    default:
                        throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                }
                return true;
            }
        };
    }

    // END Initialization

    // ----------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------

    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        // Runs for each progress report from the playable, and again from onDraw with parked
        // values after a swap; the whole body holds _swapLock.
        @Override
        public void onProgress(final boolean isPlaying, final int currentMilliseconds, final int maxMilliseconds) {
            synchronized (_swapLock) {
                if (_nextAsset != null || _nextOptions != null) {
                    // There is already a next asset queued, we can't process
                    // the progress until the asset is actually swapped. Save
                    // the parameters and wait for the swap to re-process the
                    // progress update.
                    if (_pendingProgressUpdate == null) {
                        // The holder is created once and reused until an update that finds no swap
                        // pending clears it.
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentMilliseconds;
                    _pendingProgressUpdate.maxProgress = maxMilliseconds;
                    return;
                }

                _pendingProgressUpdate = null;

                // Get the relevant asset based on the current progress
                List<Asset> assets = null;
                if (!isPlaying || currentMilliseconds == 0) {
                    // Use the play assets when not playing or at the start
                    assets = _playAssets;
                } else {
                    assets = _pauseAssets;
                }
                // A null or empty list leaves the shown image unchanged.
                if (assets == null || assets.isEmpty()) {
                    return;
                }

                // The index scales progress across the list and is clamped to its bounds. Example:
                // 3000 of 10000 ms over 5 assets gives 0.3 × 5 = 1.5, so index 1; 10000 of 10000
                // gives 5, clamped to 4; a max of 0 gives index 0.
                float ratio = 0;
                if (maxMilliseconds > 0) {
                    ratio = (float) currentMilliseconds / maxMilliseconds;
                }
                int currentAssetIndex = (int) (ratio * (float) assets.size());
                currentAssetIndex = Math.min(currentAssetIndex, assets.size() - 1);
                currentAssetIndex = Math.max(0, currentAssetIndex);
                Asset currentAsset = assets.get(currentAssetIndex);

                if (currentAsset == _nextAsset || currentAsset == _currentAsset) {
                    // We already have the current asset, no need to do anything
                    return;
                }

                // Post the new asset to decode and render
                _nextAsset = currentAsset;
                // The runnable reads _nextAsset under the lock when it runs and returns early if
                // updates were disabled and the slot cleared in the meantime.
                _executor.execute(_decodeRunnable);

                DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                        isPlaying, currentMilliseconds, maxMilliseconds, _nextAsset.uri);
            }
        }
    };

    /**
     * Enabling removes this view as a visibility blocker and registers the listener only when some
     * list has assets. Disabling adds the blocker, unregisters the listener and recycles the held
     * bitmaps, so a later enable starts with nothing drawn until a new image decodes.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);
                if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }

        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                _audioPlayable.setProgressListener(null);
                // Clearing _nextAsset makes a decode that has not started return early; one
                // already decoding sees updates are off and recycles its result.
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    /**
     * Decodes the queued asset in the background; run is synchronized on the runnable, so
     * overlapping executor runs decode one at a time.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            final Asset asset;
            final BitmapFactory.Options options;
            synchronized (_swapLock) {
                asset = _nextAsset;
                if (asset == null) {
                    // We were cleared at some point, can't do anything now!
                    return;
                }

                // The previous image's options are taken and cleared here so no other decode
                // receives the same options.
                options = _swapOptions;
                _swapOptions = null;
            }

            // Decoding runs outside _swapLock so onDraw and progress callbacks are not held up;
            // the returned options carry the new bitmap in inBitmap.
            BitmapFactory.Options decodedOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                    _lifecycle.getLifecycleState(), asset, options);

            synchronized (_swapLock) {
                // If updates were turned off during the decode, the bitmap is recycled rather than
                // kept; otherwise it is parked as next and a redraw is requested to swap it in.
                if (_progressUpdatesEnabled) {
                    _nextOptions = decodedOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else {
                    if (decodedOptions.inBitmap != null) {
                        decodedOptions.inBitmap.recycle();
                    }
                }
            }
        }
    };

    /**
     * Holder for the newest progress values received while a decoded image awaits its swap.
     */
    private class PendingProgressUpdate {
        public int currentProgress;

        public int maxProgress;

        public boolean isPlaying;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Draws the newest decoded image, or the current one when nothing new is waiting.
        Bitmap bitmap = null;
        synchronized (_swapLock) {
            // The swap happens on the UI thread: next becomes current, the old current moves to
            // the swap slot for the next decode, and the next slots are emptied.
            if (_nextOptions != null) {
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // With no next asset queued any more, replaying the parked update can queue
                // another decode; the listener clears the holder itself, and the reentrant lock
                // allows the call.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn once updates are disabled, even if a bitmap is still held.
            if (bitmap != null && _progressUpdatesEnabled) {
                // Scale the bitmap to fit the view and center it
                float ratio = Math.min((float) this.getMeasuredWidth() / bitmap.getWidth(),
                        (float) this.getMeasuredHeight() / bitmap.getHeight());
                // The bitmap keeps its aspect ratio, fits inside the measured size and is centred.
                // Example: a 400×400 bitmap in a 200×100 view gives ratio min(0.5, 0.25) = 0.25, a
                // 100×100 image at left 50, top 0.
                int width = Math.round(bitmap.getWidth() * ratio);
                int height = Math.round(bitmap.getHeight() * ratio);
                int left = Math.round((this.getMeasuredWidth() - width) / 2);
                int top = Math.round((this.getMeasuredHeight() - height) / 2);
                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);

            }
        }
    }

    // END Implementation

    // ----------------------------------------------------------------
    // IOverlayView Members
    // ----------------------------------------------------------------

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker() {
        // Tracking comes from the playable, so a reused playable brings its existing tracker
        // along.
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    // END IOverlayView Members

    // ----------------------------------------------------------------
    // IOverlayViewDelegate Members
    // ----------------------------------------------------------------

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false, and the requested layer type is not applied.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // These are the states in which the lifecycle enables progress updates; every other state
        // reports zero.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                // Decoded images are only held while near or in view
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    // END IOverlayViewDelegate Members

    // ----------------------------------------------------------------
    // IOverlayActionTarget Members
    // ----------------------------------------------------------------

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener object serves both double-tap and general gesture callbacks.
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and the delegate is told it is done right after the
        // playable handles it.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0L, false);
    }

    // END IOverlayActionTarget Members
}
// ----------------------------------------------------------------
// END AudioOverlayView class
// ----------------------------------------------------------------
