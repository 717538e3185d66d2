/*
 * Wraps the system AudioManager to register media-button receivers and lock-screen remote control
 * clients, and starts the background audio service for a playable overlay. The AudioManager is
 * fetched once from the application context at construction and shared by every method that uses
 * it.
 */
package com.evlaria.vector.free01.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.content.overlays.AudioPlayable;
import com.evlaria.vector.free01.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        // The application context is used instead of an activity, so the manager is not tied to
        // any one screen.
        _audioManager = (AudioManager) MainApplication.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver mediaButtonBroadcastReceiver) {
        // The component pairs the app package with the receiver's runtime class name, so it names
        // the concrete receiver class that was passed in.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(),
                mediaButtonBroadcastReceiver.getClass().getName());

        _audioManager.registerMediaButtonEventReceiver(componentName);
    }

    // Make remote control appear in lock screen
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonBroadcastReceiver) {
        // Media-button registration runs first, using the same component that the pending intent
        // below targets.
        registerMediaButtonEventReceiver(mediaButtonBroadcastReceiver);

        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(),
                mediaButtonBroadcastReceiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);

        // Request code 0 and flags 0 mean that a later call with an equal intent gets back the
        // existing PendingIntent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication
                .getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);
        // Only the play, pause and stop keys are advertised to the remote control.
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient rcc) {
        _audioManager.unregisterRemoteControlClient(rcc);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Returns a new player on every call, and the caller owns it.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable overlay, String action) {
        Intent intent = new Intent(action);
        // String.valueOf turns a null uri into the text "null" instead of throwing.
        intent.putExtra("playable_uri", String.valueOf(overlay.getAudioOverlay().uri));
        // The explicit package and class names direct the intent to BackgroundAudioService,
        // whatever the action string is.
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }

}
