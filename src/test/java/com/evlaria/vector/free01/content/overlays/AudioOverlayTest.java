/*
 * Taps the sample reader's audio overlay and checks that its playback keeps running in the
 * background, driven through ShadowMediaPlayer and the BackgroundAudioService the app asks to
 * start. play() registers a 60-second sound.wav, records each MediaPlayer as it is created, taps
 * the overlay, waits for the first player to play, then builds the service from the intent the app
 * started. One test backgrounds the reader and checks the audio runs on. The other sends the
 * notification's toggle and stop commands to the same service and checks the playable's state
 * after each.
 */
package com.evlaria.vector.free01.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.delegates.IPlayable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sample's audio overlay "audio1", which goes on playing in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioOverlayTest {

    @Rule public AppRule app = new AppRule();

    /**
     * Filled by the create listener in creation order; index 0 is the player the overlay's tap
     * created.
     */
    private final List<MediaPlayer> _players = new ArrayList<MediaPlayer>();
    private SampleReader _reader;
    private AudioPlayable _playable;

    /** The background audio outlives the app's graph (a static), so the next test starts without it. */
    @After
    public void stopBackgroundAudio() {
        AppRule.get(MediaPlaybackManager.class).setBackgroundAudioPlayable(null);
    }

    /** Taps the overlay and starts the service for the notification the app asks for. */
    private ServiceController<BackgroundAudioService> play() throws Exception {
        // Registered before the tap, since the player created for the overlay looks up this file's
        // info when its source is set.
        SampleReader.media("sound.wav", 60000);
        // Set before the tap so that the overlay's player is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));
        _reader = new SampleReader();
        _reader.tap(_reader.view(AudioOverlayView.class));
        // waitFor advances the main looper 20 ms per check, which lets the player be prepared and
        // started.
        SampleReader.waitFor("the audio playing", () -> !_players.isEmpty() && _players.get(0).isPlaying());
        _playable = AppRule.get(MediaPlaybackManager.class).getBackgroundAudioPlayable();
        assertEquals(IPlayable.PlayState.PLAYING, _playable.getPlayDelegate().getPlayState());

        // Robolectric only records a started service, so the intent is taken from the application
        // and the service is built and started by hand.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1; the later commands in a test use ids 2 and 3 on this same
        // service.
        return Robolectric.buildService(BackgroundAudioService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void playsAndKeepsPlayingInTheBackgroundWithItsNotification() throws Exception {
        ServiceController<BackgroundAudioService> service = play();
        assertEquals("Raster pages", Shadows.shadowOf(service.get()).getLastForegroundNotification().tickerText.toString());

        // Pausing and stopping the reader sends the app to the background; the audio is expected
        // to keep going.
        _reader.controller.pause().stop();
        int position = _players.get(0).getCurrentPosition();
        SampleReader.idle(2000);
        assertTrue(_players.get(0).isPlaying());
        // With a 60-second clip, 2000 ms on the looper clock should move the position forward by
        // at least 2000 ms.
        assertTrue(_players.get(0).getCurrentPosition() >= position + 2000);
        assertEquals(IPlayable.PlayState.PLAYING, _playable.getPlayDelegate().getPlayState());
    }

    @Test
    public void notificationPausesAndStopsTheAudio() throws Exception {
        ServiceController<BackgroundAudioService> service = play();
        // An explicit intent to the service by package and class name, as the notification's
        // toggle button sends it.
        Intent command = new Intent("TOGGLE_BACKGROUND_AUDIO").setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        service.withIntent(command).startCommand(0, 2);
        assertFalse(_players.get(0).isPlaying());
        assertEquals(IPlayable.PlayState.PAUSED, _playable.getPlayDelegate().getPlayState());

        // The same intent is reused with its action changed to the stop command.
        service.withIntent(command.setAction("STOP_BACKGROUND_AUDIO")).startCommand(0, 3);
        assertEquals(IPlayable.PlayState.RESET, _playable.getPlayDelegate().getPlayState());
        assertNull(AppRule.get(MediaPlaybackManager.class).getBackgroundAudioPlayable());
        // After stop the service ends itself and the manager no longer holds a background
        // playable.
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
    }
}
