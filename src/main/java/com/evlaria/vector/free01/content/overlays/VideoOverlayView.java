/*
 * Shows a video overlay either in place, through a CustomVideoView with custom controls, or by
 * handing the shared VideoOverlayViewModel to a fullscreen activity. A ContentPlayDelegate decides
 * each play, pause, reset and release transition, then posts the matching private method to the UI
 * thread. An OverlayLifecycleDelegate drives loading from visibility events: near or in view
 * attaches view-model listeners, auto-start plays, exit-far or unfocus unloads. Seek and playing
 * changes from other sources reach this view through view-model signals, and changes dispatched by
 * its own video view are ignored. Dependency injection runs inside the constructor, before
 * initView and before the delegates that use injected objects are built.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.analytics.overlays.ITrackableOverlay;
import com.evlaria.vector.free01.analytics.overlays.OverlayTracker;
import com.evlaria.vector.free01.analytics.overlays.VideoOverlayTracker;
import com.evlaria.vector.free01.content.IPlayableContent;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.delegates.ContentPlayDelegate;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.content.overlays.binding.OverlayBindingActionService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OverlayAction;
import com.evlaria.vector.free01.foliomodel.PauseOverlayAction;
import com.evlaria.vector.free01.foliomodel.StartOverlayAction;
import com.evlaria.vector.free01.foliomodel.StopOverlayAction;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.folioview.controller.WindowLocation;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.gesture.HasOnDoubleTapListener;
import com.evlaria.vector.free01.folioview.gesture.HasOnGestureListener;
import com.evlaria.vector.free01.folioview.gesture.OnGestureListener;
import com.evlaria.vector.free01.folioview.model.ContentViewModel;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.model.VideoOverlayViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent,
    CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {
	/**
	 * These are filled by the injection call in the constructor, so they are null in any code that
	 * runs before that call.
	 */
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewModel _folioViewModel;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject ThreadUtils _threadUtils;
	@Inject InstantViewingUtils _instantViewingUtils;
	
	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final VideoOverlayTracker _tracker;
	/**
	 * Set only when the model plays in context. Each dereference either checks playInContext or
	 * runs as a callback registered on this video view.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * Guards prepare and unload so the seek and playing handlers are added to the view model at
	 * most once and removed only if added.
	 */
	private boolean _listeningToViewModel = false;
	
	private final ContentPlayDelegate _playDelegate;
	/**
	 * Delegate of the pending start action. It gets done() when playback finishes and cancel()
	 * when a new play, reset or error supersedes it.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	/**
	 * Set by play() and cleared by reset(). The single-tap handler uses it to choose between
	 * starting and toggling, and onReady seeks only while it is false.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release in that window skips the stop
	 * tracking.
	 */
	private boolean _launchingFullScreen = false;
	
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override public void onDispatch(final IPlayable.PlayState state) {
			if (state == IPlayable.PlayState.PLAYING) {
				// Replaying from the end rewinds first. If the video finished at 30000 ms and
				// progress is still 30000, it seeks to 0 before playing.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
					_videoView.seekTo(0, true);
				_playDelegate.play();
			} else if (state == IPlayable.PlayState.PAUSED)
				_playDelegate.pause();
			else
				throw new IllegalArgumentException("Unexpected play state: " + state);
		}
	};
	
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override public void onDispatch(final Void openedObj) {
			launchFullScreenActivity();
		}
	};
	
	/**
	 * The video view creating its media player makes this overlay the media manager's focus
	 * content.
	 */
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override public void onDispatch(final CustomVideoView openedObj) {
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};
	
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override public void onDispatch(final CustomVideoView view) {
			// Changes whose source is this overlay's own video view are skipped, so only updates
			// from elsewhere are applied.
			if (view != _videoView) {
				// A seek to the recorded finish time on an overlay that hides when finished resets
				// it instead of seeking.
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
					&& _videoViewModel.model.hideWhenFinishedPlaying)
					_playDelegate.reset();
				else {
					final int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};
	
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override public void onDispatch(final Object view) {
			if (view != _videoView) {
				// Mirrors the shared playing flag, but plays only for in-context video. Anything
				// else pauses.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};
	
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override public boolean onDown(final MotionEvent e) {
			// The controls' hide timer stays off while a finger is down and resumes on lift, so
			// the controls do not vanish mid-touch.
			if (_videoControls.getVisibility() == View.VISIBLE)
				_videoControls.setHideTimerEnabled(false);
			return true;
		}
		
		@Override public boolean onUp(final MotionEvent e) {
			if (_videoControls.getVisibility() == View.VISIBLE)
				_videoControls.setHideTimerEnabled(true);
			return false;
		}
		
		// Starts playback until the video has played in context; after that, toggles the controls or playback.
		@Override public boolean onSingleTapConfirmed(final MotionEvent e) {
			boolean result = false;
			
			// With allowPause false, a tap on an auto-starting in-context video does nothing.
			// Other combinations only log and fall through.
			if (!_videoViewModel.model.allowPause) {
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
					return result;
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}
			
			// A full-screen-only video, or one not played since the last reset, is simply started.
			if (!_videoViewModel.model.playInContext || !_hasPlayedSinceLastReset) {
				_playDelegate.play();
				result = true;
			} else {
				if (!_videoViewModel.model.allowPause) {
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
						return result;
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}
				
				// When controls are shown by default, a tap toggles the controls' visibility
				// instead of playback, and re-arms the hide timer when showing them.
				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);
					final boolean show = _videoControls.getVisibility() != View.VISIBLE;
					_videoControls.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
					if (_videoControls.getVisibility() == View.VISIBLE)
						_videoControls.setHideTimerEnabled(true);
				} else if (_videoView.getState() == CustomVideoView.State.PLAYING) {
					_playDelegate.pause();
				} else {
					_playDelegate.play();
				}
				result = true;
			}
			
			return result;
		}
	};
	
	public VideoOverlayView(final Context context, final Article article, final VideoOverlayViewModel model,
		final Orientation orientation, final OverlayBindingActionService overlayBindingActionService, final ActivityLifecycleService activityLifecycleService,
		final SignalFactory signalFactory) {
		super(context);
		_article = article;
		_videoViewModel = model;
		_orientation = orientation;
		// Injection must come before initView, which uses _instantViewingUtils, and before the
		// lifecycle delegate, which takes _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_tracker = _videoViewModel.getTracker();
		initView();
		if (_videoViewModel.model.contentDescriptionForAutomation != null)
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		
		_playDelegate = new ContentPlayDelegate(this) {
			@Override public boolean play() {
				boolean result;
				// For a video that is not in context, play() proceeds even when the base delegate
				// refuses the transition, so each request can launch fullscreen again.
				if (super.play() || _videoViewModel.model.playInContext == false) {
					// The base class updates play state on the calling thread, and the view work
					// is posted to the UI thread.
					_threadUtils.runOnUiThread(new Runnable() { @Override public void run() {
						VideoOverlayView.this.play();
					}});
					result = true;
				} else {
					result = false;
				}
				return result;
			}
			
			@Override public boolean pause() {
				boolean result;
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() { @Override public void run() {
						VideoOverlayView.this.pause();
					}});
					result = true;
				} else {
					result = false;
				}
				return result;
			}
			
			@Override public void release() {
				super.release();
				_threadUtils.runOnUiThread(new Runnable() { @Override public void run() {
					VideoOverlayView.this.release();
				}});
			}
			
			@Override public boolean reset() {
				boolean result;
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() { @Override public void run() {
						VideoOverlayView.this.reset();
					}});
					result = true;
				} else {
					result = false;
				}
				return result;
			}
			
			@Override 
			public boolean changeVolume (final float volume) {
				return super.changeVolume(volume);
			}
		};
		
		// Auto-start flag and delay come from the model. Near and in-view events attach the
		// view-model listeners, exit-far and unfocus unload, and unfocus also resets playback.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlayBindingActionService,
			model.model.autoStart, model.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {
			@Override public void onNear(final int offset, final WindowLocation location) {
				super.onNear(offset, location);
				VideoOverlayView.this.prepare();
			}
			
			@Override public void onInView() {
				super.onInView();
				_tracker.trackView();
				VideoOverlayView.this.prepare();
			}
			
			@Override public void onAutoStart() {
				_tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}
			
			@Override public void onExitFar() {
				super.onExitFar();
				VideoOverlayView.this.unload();
			}
			
			@Override public void onUnfocus() {
				super.onUnfocus();
				_playDelegate.reset();
				VideoOverlayView.this.unload();
			}
			
			// Always reports FULL readiness, without waiting for the video to prepare.
			@Override public IContentLifecycle.ReadyState getReadyState() { return IContentLifecycle.ReadyState.FULL; }
			
			@Override public boolean addVisibilityBlocker(final Object blocker) {
				// While playing, visibility blockers are refused and false is returned, so
				// playback is not interrupted by a blocker.
				return _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING ? false : super.addVisibilityBlocker(blocker);
			}
		};
		
		// Starts at once if the shared view model already marks the video playing. The private
		// play() still acts only when the lifecycle state is IN_VIEW.
		if (_videoViewModel.isPlaying())
			_playDelegate.play();
	}
	
	private void initView() {
		Rect bounds;
		// Bounds follow the current orientation. If the model has none for it, the view is not
		// inflated and the child views stay null.
		if (_orientation == Orientation.PORTRAIT)
			bounds = _videoViewModel.model.portraitBounds;
		else
			bounds = _videoViewModel.model.landscapeBounds;
		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
			return;
		}
		
		setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));
		
		inflate(getContext(), R.layout.video_overlay_view, this);
		
		_videoControls = (CustomVideoControls)findViewById(R.id.video_controls);
		
		// Only in-context video wires up the video view, its listeners and the control signals.
		if (_videoViewModel.model.playInContext) {
			_videoView = (CustomVideoView)findViewById(R.id.video_view);
			// The data URI passes through InstantViewingUtils, which may substitute a remote URI
			// for the model's URI.
			_videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(_videoViewModel.model.uri));
			_videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);
			_videoView.setSize(new Dimension(bounds.width(), bounds.height()));
			
			_videoControls.setCustomVideoView(_videoView);
			_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
			_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
		}
		
		_videoContainer = findViewById(R.id.video_container);
		// Container and controls start hidden, and playVideo reveals the container.
		_videoContainer.setVisibility(View.INVISIBLE);
		_videoControls.setVisibility(View.INVISIBLE);
	}
	
	private void prepare() {
		if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}
	
	/**
	 * Closes the video view and detaches the view-model handlers. A later prepare() can attach
	 * them again.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			_videoView.close();
			
			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}
	
	@Override
	public boolean setLayerType(final int layerType) {
		return false;
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
		return 0;
	}
	
	private void play() {
		// Outside IN_VIEW this does nothing. Otherwise it cancels any pending start delegate,
		// which is why executeAction stores its delegate only after calling play.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(false);
			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			
			_hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();
			if (_videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}
	
	private void launchFullScreenActivity() {
		// The state to hand over starts from the view model. A prepared in-context video uses its
		// real state instead, and a full-screen-only video is always marked playing.
		boolean isPlaying = _videoViewModel.isPlaying();
		
		if (_videoViewModel.model.playInContext) {
			if (_videoView.isPrepared())
				isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
			_videoView.pause();
		} else {
			isPlaying = true;
		}
		
		_launchingFullScreen = true;
		
		// Focus is cleared before the activity starts. The state and seek position are written
		// without dispatch, then the model is passed to the folio view model for the activity.
		_mediaManager.setFocusContent(null);
		
		_videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
		final Intent myIntent = new Intent(getContext(), FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an already running fullscreen activity to the front instead of
		// stacking a new one.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(myIntent);
		_launchingFullScreen = false;
	}
	
	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);
		// Start tracking happens here only once the video is prepared. An unprepared video is
		// tracked in onReady after it becomes ready and playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		_videoView.play();
	}
	
	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}
		// The view model is marked not playing even when the video is not in context.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}
	
	private void release() {
		if (_videoViewModel.model.playInContext) {
			// Stop is tracked only for a prepared video and not during a fullscreen hand-off.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
				_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.unprepare();
		}
	}
	
	private void reset() {
		// Reset cancels the pending start action, clears the played flag, rewinds and hides an
		// in-context video, then resets the view model.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		_hasPlayedSinceLastReset = false;
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}
		_videoViewModel.reset();
	}
	
	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext)
			_tracker.trackVideoStop(_videoView.getProgress());
		
		// The finish position recorded here is what the toggle and seek handlers compare against
		// to detect a replay from the end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		// The pending delegate is taken and cleared before reset or pause, because reset() would
		// otherwise cancel it. It then receives done() instead.
		final IOverlayActionTarget.ExecutionDelegate finishedDelegate = _currentExecutionDelegate;
		_currentExecutionDelegate = null;
		if (_videoViewModel.model.hideWhenFinishedPlaying)
			_playDelegate.reset();
		else
			_playDelegate.pause();
		if (finishedDelegate != null) {
			finishedDelegate.done();
		}
	}
	
	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}
	
	@Override
	public Article getArticle() {
		return _article;
	}
	
	@Override public void onReady() {
		if (_videoViewModel.model.playInContext) {
			if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
		}
		// Before the first play since a reset, a prepared player is moved to the view model's seek
		// time, for example one restored from elsewhere.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate executionDelegate, final OnEventOverlayBinding.Type type) {
		if (action instanceof StartOverlayAction) {
			// A start action is ignored while an in-context video is already playing, and any
			// earlier pending start is cancelled.
			if (_videoViewModel.model.playInContext == false || !_videoView.isPlaying()) {
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
					_currentExecutionDelegate = null;
				}
				post(new Runnable() {
					@Override public void run() {
						_playDelegate.play();
						// Kept after play(), which cancels a pending start action. Only an
						// in-context video reports its end.
						if (_videoViewModel.model.playInContext)
							_currentExecutionDelegate = executionDelegate;
						else
							executionDelegate.cancel();
					}
				});
			}
		} else if (action instanceof PauseOverlayAction) {
			post(new Runnable() {
				@Override public void run() {
					_playDelegate.pause();
				}
			});
			// Pause and stop report done immediately, before the posted work has run.
			executionDelegate.done();
		} else if (action instanceof StopOverlayAction) {
			post(new Runnable() {
				@Override public void run() {
					_playDelegate.reset();
				}
			});
			executionDelegate.done();
		}
	}
	
	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	/**
	 * One listener object serves both the gesture and the double-tap interfaces.
	 */
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}
	
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public void onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);
		// On a player error the pending start is cancelled. Unload and rewind happen only if the
		// pause transition succeeds.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}
	
	@Override
	public void onPlayStateChange(final CustomVideoView.OnPlayStateChangeListener.Playing state) {
		if (_videoViewModel.model.playInContext) {
			// Player state changes are fed back into the play delegate so its state matches the
			// player, and each change is tracked as a pause or resume.
			if (state == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			} else {
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}
	
	/*
	 * On API 16, invalidate the playing video after a delay once the system UI
	 * switches to fullscreen, to keep the video from freezing.
	 */
	@Override
	public void onWindowSystemUiVisibilityChanged(final int visibility) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && _videoView != null && _videoView.isPlaying() && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
			this.postDelayed(new Runnable() {
				@Override public void run() {
					DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
					_videoView.invalidate();
				}
			}, 400);
		}
	}
}
