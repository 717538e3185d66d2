package com.evlaria.vector.free01.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.content.overlays.AudioPlayable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;
import com.evlaria.vector.free01.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for managing media playback. It allows only one foreground media and one background audio to be playing
 * at a time.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
	
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject MediaUtils _mediaUtils;
	
	/**
	 * Static, so the background audio is shared by every instance while the foreground playable
	 * belongs to each instance.
	 */
	private static AudioPlayable _backgroundAudioPlayable = null;
	private IPlayableContent _foregroundPlayable = null;
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;
	
	/**
	 * Callbacks from any playable other than the current background one are ignored. Every state
	 * except PLAYING is reported to the remote control client as paused.
	 */
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {

		@Override
		public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState newPlayState) {
			// Make sure the callback that we're receiving is from the current _backgroundAudioPlayable
			if(_backgroundAudioPlayable == playable) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if (_backgroundAudioRemoteControlClient != null) {
					_backgroundAudioRemoteControlClient.setPlaybackState((newPlayState == IPlayable.PlayState.PLAYING) ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
		
	};

	
	/**
	 * Only FolioActivity pauses matter. The foreground reference survives a plain pause and is
	 * dropped only when the activity is finishing.
	 */
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

		@Override
		public void onDispatch(Activity activity) {
			if(activity instanceof FolioActivity) {
				if(_foregroundPlayable != null) {
					_foregroundPlayable.getPlayDelegate().pause();
					_foregroundPlayable.getPlayDelegate().release();
					if(activity.isFinishing()) {
						_foregroundPlayable = null;
					}
				}
			}
		}
		
	};

	/**
	 * Injects itself from the application graph when one exists; the paused signal is only
	 * subscribed if that injection supplied the service.
	 */
	@Inject
	public MediaPlaybackManager() {
		if (MainApplication.getApplication() != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
		
		if(_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
	}

	/**
	 * Sets the content that should be considered the main focus (foreground content).
	 * Only one foreground content can play at a time, so this call
	 * will cause any currently playing foreground content to be stopped.
	 *
	 * @param newForeground	The playable to make the new foreground
	 */
	public void setFocusContent(IPlayableContent newForeground) {
		// Passing the current playable does nothing. Clearing the foreground (null) leaves
		// background audio playing; a new foreground pauses it.
		if (_foregroundPlayable != newForeground) {
			stopPlayables(newForeground != null, true);
			_foregroundPlayable = newForeground;
		}
	}

	/**
	 * Sets the content that should be considered the background audio.
	 * Only one background audio can play at a time. When a new background audio
	 * content is set, any other active background audio will stop
	 *
	 * @param newBackground	Sound Content associated with the article
	 */
	public void setBackgroundAudioPlayable(AudioPlayable newBackground) {
		// A new background pauses the old one, and pauses the foreground only when the new value
		// is non-null.
		if (_backgroundAudioPlayable != newBackground) {
			stopPlayables(true, (newBackground != null));
			// Remove the listener 
			if(_backgroundAudioPlayable != null) {
				// The old playable is detached before the swap, so its later state changes no
				// longer drive the notification.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}
			_backgroundAudioPlayable = newBackground;
			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Pushes the current state right away so the notification matches without waiting
				// for a state change.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}
		// Runs even when the same playable is passed again, so the client is re-registered and its
		// metadata rewritten on every call. The subtext fills author, artist and album alike.
		if (_backgroundAudioPlayable != null) {
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			String subtext = _backgroundAudioPlayable.getDisplaySubtext();
			_backgroundAudioRemoteControlClient.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
				.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtext)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtext)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtext)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
				.apply();
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else if (_backgroundAudioRemoteControlClient != null) {
			// Clearing the background audio unregisters the client and drops it, so a later call
			// starts from a fresh registration.
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}
	
	/**
	 * Helper function to stop the background and/or foreground playables. 
	 */
	private void stopPlayables(boolean pauseBackground, boolean pauseForeground) {
		if (_backgroundAudioPlayable != null && pauseBackground) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		if (_foregroundPlayable != null && pauseForeground) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	/**
	 * Get the foreground (overlay) content that is currently receiving focus.
	 */
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}

	/**
	 * Get the background (folio) content that is currently receiving focus.
	 */
	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}

	/**
	 * Uses reset instead of pause so the playable restarts from scratch next time, then drops it
	 * as focus content.
	 */
	public void onFocusArticleChanged() {
		if (_foregroundPlayable != null) {
			// Completely reset the foreground playable to
			// prepare it for the next time it is played
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Read for every intent but only used for media buttons.
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		
		// Output route changes pause both foreground audio and background audio; foreground
		// content that is not AudioPlayable is left alone.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			if (_foregroundPlayable instanceof AudioPlayable) {
				IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
				AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
				playDelegate.pause();
			}
			if (_backgroundAudioPlayable != null) {
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
		else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// Only key-up events act, and only while background audio exists; other key codes
			// leave command null and are ignored.
			if (_backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP) {
				String command = null;
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_STOP:
					command = "STOP_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					command = "TOGGLE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					command = "PAUSE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					command = "PLAY_BACKGROUND_AUDIO";
					break;
				}
				if (command != null) {
					_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
				}
			}
		}
	}
}
