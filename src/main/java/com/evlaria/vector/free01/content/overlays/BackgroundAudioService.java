/*
 * Runs the foreground notification for the audio overlay that MediaPlaybackManager holds as its
 * background playable, and turns notification taps and other start commands into calls on that
 * playable's play delegate. onCreate builds the RemoteViews and the notification builder once.
 * Every onStartCommand first re-reads the playable through updatePlayable, which fills in the
 * title, subtext and button intents and reposts the notification, or stops the service when no
 * playable is registered. In this service the play/pause icon changes only through
 * updatePlayState, which the UPDATE_BACKGROUND_AUDIO_NOTIFICATION action triggers.
 */
package com.evlaria.vector.free01.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Service to handle displaying an audio notification and handling audio notification interactions
 */
public class BackgroundAudioService extends Service {

    static {
        // The package and class name let the pending intents address this service explicitly, so
        // taps come back to onStartCommand here.
        PACKAGE_NAME = MainApplication.getApplication().getPackageName();
        CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
    }

    public static final String PACKAGE_NAME;
    public static final String CLASS_NAME;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Inject
    OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Injection must come first, because the following lines use _overlayFactory and
        // updatePlayable uses _mediaPlaybackManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // initialize the view for the notification
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.background_audio_cover, R.drawable.pop_icon);

        // build the notification
        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.pop_notification_icon);
        // An ongoing notification cannot be swiped away while the service runs.
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    private void updatePlayable() {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

        if (_playable == null) {
            // if we don't have the playable, we cannot display the notification
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        } else {
            // update title and ticker
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.background_audio_title, title);
            _remoteView.setTextViewText(R.id.background_audio_subtext, _playable.getDisplaySubtext());

            // toggle play/pause when overlay icon is clicked
            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            // Both pending intents use request code 0 but have different actions, so they remain
            // separate PendingIntents, and FLAG_UPDATE_CURRENT replaces their extras on each
            // refresh.
            PendingIntent toggle = PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            _remoteView.setOnClickPendingIntent(R.id.background_audio_play_pause, toggle);

            // stop playback when stop button is clicked
            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            PendingIntent stop = PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            _remoteView.setOnClickPendingIntent(R.id.background_audio_stop, stop);

            // start the foreground service
            startForeground(11, _builder.build());
        }
    }

    private void updatePlayState() {
        // update play state ui
        switch (_playable.getPlayDelegate().getPlayState()) {
            case RESET:
                // A reset playable ends the service without reposting the notification.
                stopSelf();
                return;
            case PLAYING:
                _remoteView.setImageViewResource(R.id.background_audio_play_pause, R.drawable.pop_icon_pause);
                break;
            case PAUSED:
                // The paused state shows the notification icon on the play/pause button in place
                // of the pause icon.
                _remoteView.setImageViewResource(R.id.background_audio_play_pause, R.drawable.pop_notification_icon);
                break;
            default:
                break;
        }

        // Reusing id 11 replaces the notification posted by updatePlayable rather than adding a
        // second one.
        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Rebinds to whatever playable the manager holds now, so each command reaches the current
        // one; with none, updatePlayable has already called stopSelf and no action runs.
        updatePlayable();

        if (_playable != null) {
            IPlayable playDelegate = _playable.getPlayDelegate();

            // A null action from a sticky restart matches no branch, so the service only reposts
            // the notification.
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                switch (playDelegate.getPlayState()) {
                    // A toggle after the audio was reset has nothing to resume, so the service
                    // stops itself.
                    case RESET:
                        stopSelf();
                        return START_STICKY;
                    case PLAYING:
                        playDelegate.pause();
                        break;
                    case PAUSED:
                        playDelegate.play();
                        break;
                    default:
                        break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.reset();
                // With the manager's reference cleared, a later sticky restart finds no playable
                // and stops at once.
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
