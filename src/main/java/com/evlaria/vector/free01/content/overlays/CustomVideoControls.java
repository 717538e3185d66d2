/*
 * Builds a video control overlay whose play/pause button, fullscreen button and seek bar sit over
 * a CustomVideoView. Button clicks do not change playback; they dispatch signals that the owner
 * reads through the two getters and acts on. The attached video view drives the overlay back
 * through its ready, progress and play-state callbacks, which set the seek bar range and position
 * and swap the button icons. Seek bar drags call the video view directly, pausing during the drag.
 * Each interaction restarts a 4000 ms timer that makes the overlay invisible. setCustomVideoView
 * must be called before any of the controls react.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls
        extends FrameLayout
        implements
        SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnProgressListener,
        CustomVideoView.OnReadyListener {

    public enum FullscreenState {
        YES,
        NO
    }

    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private SeekBar _seekBar;
    private CustomVideoView _videoView;
    /**
     * Stored by setSeekBarProgress so that onReady can reapply it once the seek bar's max comes
     * from the video duration.
     */
    private int _seekToWhenReady = 0;
    /**
     * Records whether playback was running when a drag began, so that onStopTrackingTouch resumes
     * only in that case.
     */
    private boolean _wasPlaying;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    @Inject SignalFactory _signalFactory;

    /**
     * Uses INVISIBLE rather than GONE, so the overlay keeps its layout space while hidden.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            CustomVideoControls.this.setVisibility(View.INVISIBLE);
        }
    };

    public CustomVideoControls(Context context) {
        super(context);

        // Injection has to happen before createSignal, because _signalFactory is null until inject
        // fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        initView();
    }


    private void initView() {
        // inflate layout for these controls
        inflate(getContext(), R.layout.video_controls, this);

        // find ui components
        _togglePlayButton = (ImageButton) findViewById(R.id.video_toggle_play);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a video view is attached. The signal carries the
                // requested next state, so while playing it sends PAUSED and while stopped it
                // sends PLAYING.
                if (_videoView != null) {
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageButton) findViewById(R.id.video_fullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signal is typed Void, so null is the only value it can carry.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    public void setCustomVideoView(CustomVideoView videoView) {
        // Unregistering from the previous view stops its callbacks from moving this seek bar. The
        // argument must be non-null, because the listeners are added to it without a check.
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // For example, restoring 30000 before the video is ready stores the value, and onReady
        // applies it again once max equals the duration, so the earlier call cannot leave it
        // clamped.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    public void setHideTimerEnabled(boolean val) {
        // Does nothing while the overlay is not VISIBLE, so the timer is not re-armed once it has
        // been hidden. Removing the runnable before posting keeps at most one hide pending and
        // restarts the countdown.
        if (getVisibility() == View.VISIBLE) {
            if (val) {
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState fs) {

        if (fs == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }
        if (fs == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_exit_fullscreen));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_fullscreen));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    @Override
    public void onReady() {
        if (_videoView != null) {
            // setMax has to run before setProgress, or the progress would be clamped to the old
            // max. For example, with a duration of 60000 and a stored 30000, the bar shows the
            // midpoint.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Progress set here reaches onProgressChanged with fromUser false, so it never triggers a
        // seek back into the video.
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        final Resources res = getResources();
        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.video_pause));
        } else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.video_play));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the seek bar's own progress is the same value as the progress
        // argument.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback is paused for the length of the drag so that each seek made in
        // onProgressChanged lands on a still frame.
        if (_videoView != null) {
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_wasPlaying) {
                _videoView.play();
            }
            // Reset after every drag, so a stale true cannot restart playback on a later drag.
            _wasPlaying = false;
        }
    }

}
