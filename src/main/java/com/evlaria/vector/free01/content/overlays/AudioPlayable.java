/*
 * Owns one MediaPlayer for a single audio overlay and drives it through the play delegate built in
 * the constructor, whose play, pause, release and reset overrides insist on the main thread before
 * acting on the player. A first play registers this object with the MediaPlaybackManager, creates
 * the player and prepares it asynchronously. onPrepared then seeks to the saved position, applies
 * the delegate's volume and starts only if the delegate is still PLAYING. _seekProgress, _duration
 * and _isMediaPlayerPrepared are shared by the delegate, the player callbacks and a
 * self-rescheduling progress runnable that feeds an optional ProgressListener and the tracker.
 * Audio focus is requested before each start and abandoned when the player is released, and focus
 * changes are mapped to pause, release or volume changes.
 */
package com.evlaria.vector.free01.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.content.IPlayableContent;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.delegates.ContentPlayDelegate;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.PauseOverlayAction;
import com.evlaria.vector.free01.foliomodel.StartOverlayAction;
import com.evlaria.vector.free01.foliomodel.StopOverlayAction;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.utils.MediaUtils;
import com.evlaria.vector.free01.utils.concurrent.CalledFromWrongThreadException;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

/**
 * Model which owns a popover audio overlay's MediaPlayer instance and related logic.
 * Note: most methods here can only be called from main thread.
 */
public class AudioPlayable implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        IPlayableContent,
        IOverlayActionTarget {

    // various objects to perform operations with
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final InstantViewingUtils _instantViewingUtils;

    // instance variables
    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;
    /**
     * Null until the first play, and set back to null by release and reset, so a later play builds
     * and prepares a fresh player.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known playback position in milliseconds: 0 after reset, or the player's position
     * captured just before release, so a later play resumes there through onPrepared's seekTo.
     */
    private int _seekProgress = 0;
    /**
     * Set only in onPrepared, so it stays 0 until the first preparation completes and is kept
     * across release.
     */
    private int _duration = 0;
    /**
     * True only between a granted focus request and abandonFocus, so focus is abandoned at most
     * once per grant.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * Guards calls that a not-yet-prepared player would reject; set in onPrepared and cleared
     * whenever the player is released.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay in milliseconds between progress callbacks while playing; 314 is the cap, and
     * onPrepared may lower it.
     */
    private int _progressUpdateInterval = 314;
    /**
     * Used only to shorten _progressUpdateInterval in onPrepared; a value of zero or less leaves
     * the interval at 314.
     */
    private final int _pauseAssetCount;

    /**
     * A runnable to periodically call progress listeners and update them on the playback progress
     */
    private final Runnable _progressRunnable = new Runnable() {
        // Reports the state once and reposts itself after _progressUpdateInterval only while the
        // player is playing, so the loop ends on the first pass that finds playback stopped.
        public void run() {
            if (_progressListener != null) {
                boolean playing = false;
                // Before preparation there is no position to read, so the cached values are
                // reported as not playing and no repost is made.
                if (_mediaPlayer == null || !_isMediaPlayerPrepared) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                } else {
                    // If the player throws IllegalStateException, the previous position is
                    // reported and playing stays false, which also ends the reposting.
                    try {
                        playing = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        // ignored
                    }

                    _progressListener.onProgress(playing, _seekProgress, _duration);
                    if (playing) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                }
            }

            // Runs even when no listener is set. Every pass that finds no player, or a prepared
            // player that is not playing, calls trackStop.
            if (_mediaPlayer == null || (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying())) {
                _tracker.trackStop();
            }
        }
    };

    public AudioPlayable(
            final Article article, final AudioOverlay overlay, int pauseAssetCount, final OverlayTracker tracker,
            final ThreadUtils threadUtils, final MediaUtils mediaUtils,
            final MediaPlaybackManager mediaPlaybackManager, final InstantViewingUtils instantViewingUtils) {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _instantViewingUtils = instantViewingUtils;

        _article = article;
        _audioOverlay = overlay;
        // The delegate keeps the play state and volume in its superclass; play, pause, reset and
        // changeVolume touch the player only when the superclass step returns true, while release
        // goes on regardless.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                // play, pause, release and reset throw when called off the main thread;
                // changeVolume has no such check.
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                if (super.play()) {
                    // Tracking starts on every accepted play request, even while preparation is
                    // pending or if it later fails.
                    _tracker.trackStart(false);
                    if (_mediaPlayer == null) {
                        try {
                            // This is a new play request. We need to prepare the data source for playback.
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            // Overlays that may keep playing in the background register as the
                            // background playable, which BackgroundAudioService reads for its
                            // notification; the rest become the focus content.
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }
                            // All three listeners point back at this object, and the prepared and
                            // completion callbacks compare their player argument with
                            // _mediaPlayer, so events from an already released player are ignored.
                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);

                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Returns at once; playback begins in onPrepared, which checks that
                            // the delegate is still PLAYING, so a pause issued during preparation
                            // keeps the audio from starting.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            // on error we will just reset play delegate and stop trying to play
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // reset clears the play state and frees the partly set-up player, then
                            // release abandons focus if it is held; play still returns true.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        // This is an existing paused audio. We can simply start playing without preparing.
                        gainFocusAndStartPlaying();
                    }
                    // Also reached when a player exists but is still preparing; nothing more is
                    // done here because onPrepared will start it.
                    return true;
                }

                return false;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                // The play state changes even when no player exists yet, which is what stops
                // onPrepared from starting a player that is still preparing.
                if (super.pause()) {
                    if (_mediaPlayer != null) {
                        if (_mediaPlayer.isPlaying()) {
                            DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                            _mediaPlayer.pause();
                        }
                    }
                    _tracker.trackStop();

                    return true;
                }

                return false;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
                super.release();

                // we will release this delegate as well
                // TODO: should we even do this?
                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                    if (_progressListener != null) {
                        // The listener receives the position cached before this release; the
                        // player's current position is captured only afterwards, so the next play
                        // can resume from it.
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // Rewinding and notifying happen whether or not the superclass accepts the reset,
                // so the listener always sees position 0 here.
                _seekProgress = 0;
                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
                if (super.reset()) {
                    // we will release this delegate as well
                    // TODO: should we even do this?
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    // On an unprepared player the volume is only stored by the superclass;
                    // onPrepared applies getVolume() once preparation completes.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    public void setProgressListener(ProgressListener progressListener) {
        _progressListener = progressListener;

        if (_progressListener != null) {
            // Posting with no delay gives the new listener a first update at once; if audio is
            // playing, the runnable keeps rescheduling itself from there.
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * Requests audio focus for playing audio and then starts the media player
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        // Focus is requested for the music stream on every start, including a resume after a
        // pause.
        int audioResult = _audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null) {
                // Restarts the progress loop, which stopped reposting itself when playback last
                // stopped.
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            // A denied request moves the delegate to the paused state instead, and that pause also
            // calls trackStop.
            _playDelegate.pause();
        }
    }

    /**
     * Abandons audio focus if we previously requested it
     * Ignores request if we do not have audio focus already
     */
    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * @return overlay tracker
     */
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * @return the overlay audio title
     */
    public String getDisplayTitle() {
        String displayTitle = _article.getTitle();
        // Missing or blank titles fall back to the overlay id; for example, a title of "   "
        // yields the trimmed id.
        if (displayTitle == null || displayTitle.trim().isEmpty()) {
            displayTitle = _audioOverlay.id;
        }
        return displayTitle.trim();
    }

    /**
     * @return the overlay audio subtext
     */
    public String getDisplaySubtext() {
        String displaySubtext = _article.getFolio().getFolioNumber();
        // A non-blank folio number is returned as is, untrimmed; otherwise the magazine title is
        // trimmed, and a missing one yields an empty string.
        if (displaySubtext == null || displaySubtext.trim().isEmpty()) {
            displaySubtext = _article.getFolio().getMagazineTitle();
            if (displaySubtext == null) {
                displaySubtext = "";
            } else {
                displaySubtext = displaySubtext.trim();
            }
        }
        return displaySubtext;
    }

    /**
     * @return the total media duration
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * @return the current media position
     */
    public int getProgress() {
        return _seekProgress;
    }

    /**
     * IPlayableContent: Retrieves the state delegate for audio popovers
     */
    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    /**
     * IOverlayActionTarget: executes audio popover actions
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate,
            OnEventOverlayBinding.Type eventType) {
        // Actions of any other type are ignored.
        if (action instanceof StartOverlayAction) {
            // Start playback on media player or play button when START action triggered
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            // Pause playback on media player or play button when PAUSE action triggered
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            // Reset the audio player when STOP action triggered
            _playDelegate.reset();
            // When reset has already released the player and set the field to null, release finds
            // no player and skips the player work.
            _playDelegate.release();
        }
    }

    // AudioManager.OnAudioFocusChangeListener implementation
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Restores full volume after ducking; regaining focus does not resume a pause
                // caused by a transient loss.
                _playDelegate.changeVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // A permanent loss pauses, then releases the player and abandons focus, keeping
                // the position so a later play resumes there.
                _playDelegate.pause();
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // duck for a short while
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Ducking lowers the volume to 20% without pausing; the player receives it only if
                // it is prepared.
                _playDelegate.changeVolume(0.2f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }

    // MediaPlayer.OnPreparedListener implementation
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a callback from a player that is no longer the current one, for example one
        // released before its preparation finished.
        if ((mediaPlayer != null) && (_mediaPlayer == mediaPlayer)) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();

            if (_duration > 0 && _pauseAssetCount > 0) {
                // Example: a duration of 10000 ms with 50 pause assets gives 10000 / 50 / 2 = 100
                // ms, while 60000 ms with 10 assets gives 3000, which is capped to 314. Integer
                // division can reach 0, for example 100 ms with 100 assets.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }

            // we will start from last know audio state of our delegate
            _mediaPlayer.seekTo(_seekProgress);
            // Reapplies any volume that was set through the delegate while the player was not yet
            // prepared.
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
            // Only PLAYING starts audio; PAUSED or RESET leave the prepared player idle at the
            // saved position.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                    break;
                case RESET:
                default:
                    break;
            }
        }
    }

    // MediaPlayer.OnCompletionListener implementation
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((mediaPlayer != null) && (_mediaPlayer == mediaPlayer)) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            // Stop tracker when the audio finishes
            _tracker.trackStop();
            // we will reset the audio when the audio completes playback
            _playDelegate.reset();
            // reset has already rewound to 0, so the next play after a finished track starts from
            // the beginning.
            _playDelegate.release();
        }
    }

    // MediaPlayer.OnErrorListener implementation
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion next, so an error ends in the same
        // reset and release as a finished track.
        return false;
    }

    /**
     * Interface for listening to audio file playback progress events
     */
    public interface ProgressListener {
        /**
         * progress and duration are in milliseconds, as read from the player; duration is 0 until
         * the first preparation completes.
         */
        void onProgress(boolean playing, int progress, int duration);
    }

}
