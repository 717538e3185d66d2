package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.MediaUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Surface that plays one video through a MediaPlayer and reports its state to listeners. The
 * player exists only between prepare() and unprepare()/close(); the position and the wish to play
 * are kept across, so a later prepare resumes where the last player stopped. All calls are made on
 * the UI thread.
 */
public class CustomVideoView extends SurfaceView implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(int positionMs);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES,
            NO
        }

        void onPlayStateChange(Playing playing);
    }

    /**
     * Progress listeners hear the position this often while the video plays.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaUtils _mediaUtils;

    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();

    private SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    private Uri _dataUri = null;
    private Dimension _size = null;
    private MediaPlayer _mediaPlayer = null;
    private SurfaceHolder _surfaceHolder = null;
    private State _state = State.UNPREPARED;
    /**
     * True from play() until pause(), completion or close(): the video starts as soon as it is
     * ready.
     */
    private boolean _playWhenReady = false;
    /**
     * Position in ms, applied on the next prepare while there is no player.
     */
    private int _positionMs = 0;
    private int _durationMs = 0;
    private int _videoWidth = 0;
    private int _videoHeight = 0;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING) {
                dispatchProgress(_mediaPlayer.getCurrentPosition());
                _threadUtils.postOnUiThread(this, PROGRESS_INTERVAL_MS, true);
            }
        }
    };

    public CustomVideoView(Context context) {
        super(context);
        init();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        getHolder().addCallback(this);
    }

    public void setDataUri(Uri uri) {
        _dataUri = uri;
    }

    /**
     * The box the video is fitted into, keeping its aspect ratio. Without it the view's own
     * measured box is used.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    public State getState() {
        return _state;
    }

    public boolean isPrepared() {
        return _state == State.READY || _state == State.PLAYING;
    }

    /**
     * True while the video plays or is waiting to start playing once ready.
     */
    public boolean isPlaying() {
        return _playWhenReady;
    }

    /**
     * Creates the player and starts preparing it; onReady follows. Does nothing while a player
     * exists.
     */
    public void prepare() {
        if (_mediaPlayer != null) {
            return;
        }

        _mediaPlayer = _mediaUtils.getMediaPlayer();
        _creatingMediaPlayerSignal.dispatch(this);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        _state = State.PREPARING;
        try {
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (_surfaceHolder != null) {
                _mediaPlayer.setDisplay(_surfaceHolder);
            }
            _mediaPlayer.prepareAsync();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to set the video source %s", _dataUri);
            onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Releases the player and keeps the position and the wish to play for the next prepare.
     */
    public void unprepare() {
        if (_mediaPlayer != null) {
            if (isPrepared()) {
                _positionMs = _mediaPlayer.getCurrentPosition();
            }
            _threadUtils.removeUiThreadRunnable(_progressRunnable);
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _state = State.UNPREPARED;
    }

    /**
     * Releases the player and forgets the position and the wish to play.
     */
    public void close() {
        unprepare();
        _playWhenReady = false;
        _positionMs = 0;
    }

    /**
     * Starts playing, preparing first when there is no player yet.
     */
    public void play() {
        _playWhenReady = true;
        if (_state == State.READY) {
            start();
        } else if (_state == State.UNPREPARED) {
            prepare();
        }
    }

    public void pause() {
        _playWhenReady = false;
        if (_state == State.PLAYING) {
            _mediaPlayer.pause();
            _state = State.READY;
            _threadUtils.removeUiThreadRunnable(_progressRunnable);
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Moves to the position, or keeps it for the next prepare when there is no prepared player.
     *
     * @param notifyProgress whether progress listeners hear the new position
     */
    public void seekTo(int positionMs, boolean notifyProgress) {
        _positionMs = positionMs;
        if (isPrepared()) {
            _mediaPlayer.seekTo(positionMs);
        }
        if (notifyProgress) {
            dispatchProgress(positionMs);
        }
    }

    /**
     * The current position in ms.
     */
    public int getProgress() {
        return isPrepared() ? _mediaPlayer.getCurrentPosition() : _positionMs;
    }

    /**
     * The duration in ms, known once the video has been ready; 0 before.
     */
    public int getDuration() {
        return _durationMs;
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.remove(listener);
    }

    private void start() {
        _mediaPlayer.start();
        _state = State.PLAYING;
        dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        _threadUtils.postOnUiThread(_progressRunnable, PROGRESS_INTERVAL_MS, true);
    }

    private void dispatchProgress(int positionMs) {
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(positionMs);
        }
    }

    private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _state = State.READY;
        _durationMs = mediaPlayer.getDuration();
        if (_positionMs > 0) {
            mediaPlayer.seekTo(_positionMs);
        }
        // Listeners may seek or play; the video starts afterwards if it still should and has not.
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        if (_playWhenReady && _state == State.READY) {
            start();
        }
    }

    /**
     * Finished listeners run while the state is still PLAYING, so a pause from them reports the
     * change; otherwise the video is paused at its end here.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
        dispatchProgress(mediaPlayer.getCurrentPosition());
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
        if (_state == State.PLAYING) {
            pause();
        }
    }

    /**
     * The player is released before the listeners hear of the error; the last position stays.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "MediaPlayer error (what=%d, extra=%d) for %s", what, extra, _dataUri);
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _state = State.UNPREPARED;
        _playWhenReady = false;
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mediaPlayer, what, extra);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        _videoWidth = width;
        _videoHeight = height;
        requestLayout();
    }

    // Surface callbacks

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Fits the video into the box from setSize, or the measured box, keeping its aspect ratio.
     * For example, a 1280x720 video in a 400x400 box measures 400x225. The box from setSize is
     * unscaled, so the size the parent gives wins over it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = _size != null ? resolveSize(_size.width, widthMeasureSpec) : getDefaultSize(0, widthMeasureSpec);
        int height = _size != null ? resolveSize(_size.height, heightMeasureSpec) : getDefaultSize(0, heightMeasureSpec);
        if (_videoWidth > 0 && _videoHeight > 0) {
            float scale = Math.min((float) width / _videoWidth, (float) height / _videoHeight);
            width = Math.round(_videoWidth * scale);
            height = Math.round(_videoHeight * scale);
        }
        setMeasuredDimension(width, height);
    }
}
