/*
 * Plays a folio's video overlay fullscreen, sharing position and play state with the inline view
 * through the VideoOverlayViewModel from FolioViewModel. onCreate wires the CustomVideoView, its
 * controls and the signal handlers. onReady seeks to the stored time and may start playback.
 * onPause stores position and play state without dispatching them, and onDestroy dispatches them
 * when the activity finishes. Analytics go to the overlay's tracker, and whether a stop is tracked
 * in onFinishedPlaying, onStop or onDestroy depends on playInContext and how the activity exits.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.analytics.overlays.VideoOverlayTracker;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.folioview.model.ContentViewModel;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.model.VideoOverlayViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	InstantViewingUtils _instantViewingUtils;

	/**
	 * Both views are assigned in onCreate; every later callback dereferences them without a null
	 * check.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private VideoOverlayViewModel _videoViewModel;
	private VideoOverlayTracker _tracker;
	/**
	 * Stays true until the first onReady, so an out-of-context video starts on its own only once
	 * and not again after a later re-prepare.
	 */
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set on every onResume; the next PLAYING toggle then sends trackStart and trackVideoStart
	 * before the resume event, unless onReady already started playback and cleared it.
	 */
	private boolean _needsAnalyticsStartEvent = false;

	/**
	 * Pressing the controls' fullscreen button while already fullscreen leaves this activity.
	 */
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void sig)
		{
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object sender)
		{
			// This activity passes _videoView as sender to setPlaying, so only changes from other
			// senders that leave the model not playing close the video.
			if (sender != _videoView && !_videoViewModel.isPlaying())
			{
				// The video was paused or stopped elsewhere, so close it and leave fullscreen.
				_videoView.close();
				finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState playState)
		{
			// Only PLAYING and PAUSED are expected from the toggle button; any other state throws.
			if (playState == IPlayable.PlayState.PLAYING)
			{
				if (_needsAnalyticsStartEvent)
				{
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if (playState == IPlayable.PlayState.PAUSED)
			{
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			}
			else
			{
				throw new IllegalArgumentException("Unexpected play state: " + playState);
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public FullscreenVideoActivity()
	{
		// Inject dependencies from the application graph.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Protected Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing overlay is a broken precondition, so creation fails at once instead of
		// crashing later on a null model.
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();

		if (_videoViewModel == null)
		{
			// This shouldn't really happen.
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();

		// Removed again in onDestroy, so the model holds no reference to a destroyed activity.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		final VideoOverlay model = _videoViewModel.model;

		setContentView(R.layout.fullscreen_video);

		_videoView = (CustomVideoView) findViewById(R.id.fullscreen_video_view);
		// The overlay's URI is passed through getRemoteUriIfNecessary before being handed to the
		// video view.
		_videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(model.uri));
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);

		_videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the model forbids pausing, taps are ignored and the controls stay hidden.
				if (_videoViewModel.model.allowPause)
				{
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (CustomVideoControls) findViewById(R.id.fullscreen_video_controls);
		_videoControls.setCustomVideoView(_videoView);
		// Controls start hidden and appear only through toggleControlVisibility.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// Equal seek and finished-seek times mean the last playback ran to the end (see
		// onFinishedPlaying), so the model is reset instead of resuming at the end position.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		{
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady()
	{
		// Seeks to the model's stored position and moves the seek bar to match.
		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Keep playing if the video was already playing; otherwise start it the first time it is ready when it doesn't play in context.
		if (_videoViewModel.isPlaying()
				|| (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
		{
			// Cleared so the toggle handler does not send a second start event for this playback.
			_needsAnalyticsStartEvent = false;
			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}
		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onFinishedPlaying()
	{
		// In-context videos track stop here, before the reset, so the end position is reported.
		// Out-of-context videos track stop in onDestroy.
		if (_videoViewModel.model.playInContext)
		{
			// Reads progress before the reset below, so the end position is reported.
			_tracker.trackVideoStop(_videoView.getProgress());
		}
		// When the video reaches the end, set the completed seek time so that when control returns to the previous screen, it sees that the video finished & resets appropriately.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// Reset runs after the finished seek time is recorded.
		_videoViewModel.reset();

		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Position and play state are saved only from a prepared view. DispatchChange.NO defers
		// notification to onDestroy.
		if (_videoView.isPrepared())
		{
			// Explicitly store the seek time and play state here, so that an inline video can continue
			// from its fullscreen position and with the correct playing / stopped state.
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// On rotation or finish, the real playing state is kept so the recreated activity or
			// the inline view continues. When merely backgrounded, the video is stored as stopped
			// so it does not resume on its own.
			if (isChangingConfigurations() || isFinishing())
			{
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			}
			else
			{
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING)
		{
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}

		// Releases the view's playback resources; onResume prepares it again.
		_videoView.unprepare();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (isFinishing())
		{
			// Re-applies the values saved in onPause, this time with DispatchChange.YES, so
			// listeners see the final state only when the activity really finishes, not on
			// rotation.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}

		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	@Override
	public void finish()
	{
		super.finish();

		// Zero animation resources turn off the exit transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new intent rebuilds the activity, so onCreate reads the model's fullscreen overlay
		// again.
		recreate();
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);

		// Finish playing the video, which closes this view and returns to the previous one.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);

		// The event is dispatched to the view hierarchy first. While the controls are visible,
		// their hide timer is paused during a press and restarted on release, so they don't vanish
		// under a finger.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				_videoControls.setHideTimerEnabled(false);
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return dispatchTouchEvent;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Tracks a stop when the activity goes to the background without finishing or rotating;
		// finishing cases are tracked in onFinishedPlaying or onDestroy.
		if (!isChangingConfigurations() && !isFinishing())
		{
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void toggleControlVisibility()
	{
		// Every permitted tap is reported as an interaction, whichever way the controls toggle.
		_tracker.trackStart(false);
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			// Must disable the hide timer as it will re-enable itself
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}
}
