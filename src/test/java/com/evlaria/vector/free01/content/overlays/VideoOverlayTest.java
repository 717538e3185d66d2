/*
 * Plays the sample's video overlay through taps, control clicks and a start action, with clip.wav
 * given a duration in ShadowMediaPlayer before the reader opens. open() builds a SampleReader,
 * waits for the VideoOverlayView to be in view and keeps its inner CustomVideoView. Because
 * waitUntilPlaying and idle both advance the main looper clock, idle calls count as elapsed
 * playback time in the progress checks. One test hands the video to FullscreenVideoActivity and
 * back and checks progress carries over; the others cover a source that fails to open and what
 * happens at the end of the clip.
 */
package com.evlaria.vector.free01.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.delegates.IPlayable;
import com.evlaria.vector.free01.content.overlays.binding.IOverlayActionTarget;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.StartOverlayAction;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The sample's video overlay "video1": played in the page, with its controls shown on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {

    @Rule public AppRule app = new AppRule();

    private SampleReader _reader;
    private VideoOverlayView _overlay;
    private CustomVideoView _video;

    private void open() throws Exception {
        _reader = new SampleReader();
        _overlay = _reader.view(VideoOverlayView.class);
        // The inner video view of the overlay's layout; the progress and state checks are made on
        // this view, not on the overlay.
        _video = (CustomVideoView) _overlay.findViewById(R.id.video_view);
    }

    private void waitUntilPlaying(final CustomVideoView video) throws Exception {
        SampleReader.waitFor("the video playing", () -> video.getState() == CustomVideoView.State.PLAYING);
    }

    @Test
    public void playsInlineGoesFullscreenAndBack() throws Exception {
        SampleReader.media("clip.wav", 10000);
        open();
        _reader.tap(_overlay);
        // The first tap on the overlay starts playback inline.
        waitUntilPlaying(_video);
        // The video is fitted into the overlay as the page shows it.
        assertTrue(_video.getMeasuredWidth() <= _overlay.getWidth() && _video.getMeasuredHeight() <= _overlay.getHeight());
        // One second of playback, so the fullscreen view should continue from at least 1000 ms.
        SampleReader.idle(1000);

        // A second tap shows the controls, whose fullscreen button hands the video over.
        _reader.tap(_overlay);
        // Only works after the second tap, which shows the controls that hold the fullscreen
        // button.
        _overlay.findViewById(R.id.video_fullscreen).performClick();
        // The reader's activity starts the fullscreen activity; the test takes that intent and
        // builds the activity itself.
        Intent intent = Shadows.shadowOf(_reader.activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is paused as it would be with another activity on top of it.
        _reader.controller.pause();
        ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        CustomVideoView fullscreenVideo = (CustomVideoView) fullscreen.get().findViewById(R.id.fullscreen_video_view);
        waitUntilPlaying(fullscreenVideo);
        // 1000 ms played inline, so the fullscreen video resuming below that would mean it
        // restarted.
        assertTrue("goes on from " + fullscreenVideo.getProgress(), fullscreenVideo.getProgress() >= 1000);
        SampleReader.idle(1000);

        // Its own fullscreen button brings the video back into the page, where it plays on.
        fullscreen.get().findViewById(R.id.video_fullscreen).performClick();
        assertTrue(fullscreen.get().isFinishing());
        // The fullscreen activity is torn down before the reader resumes, in the order the
        // framework would use.
        fullscreen.pause().stop().destroy();
        _reader.controller.resume();
        waitUntilPlaying(_video);
        // 1000 ms inline plus 1000 ms fullscreen, so at least 2000 ms back in the page.
        assertTrue("goes on from " + _video.getProgress(), _video.getProgress() >= 2000);
    }

    @Test
    public void stopsOnAnUnreadableSourceAndHidesAtItsEnd() throws Exception {
        // media() returns the URI it registered, so the IOException is keyed to the same data
        // source the overlay will open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), SampleReader.media("clip.wav", 1000)), new IOException("unreadable"));
        open();
        _reader.tap(_overlay);
        // The failed source leaves the view unprepared and the overlay's play state paused, not
        // playing.
        assertEquals(CustomVideoView.State.UNPREPARED, _video.getState());
        assertEquals(IPlayable.PlayState.PAUSED, _overlay.getPlayDelegate().getPlayState());

        // Readable again, it plays from the controls to its end, where it hides and rewinds.
        ShadowMediaPlayer.resetStaticState();
        SampleReader.media("clip.wav", 1000);
        _overlay.findViewById(R.id.video_toggle_play).performClick();
        waitUntilPlaying(_video);
        final View container = _overlay.findViewById(R.id.video_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // 1500 ms on the looper clock passes the end of the 1000 ms clip.
        SampleReader.idle(1500);
        SampleReader.waitFor("the finished video hidden", () -> container.getVisibility() == View.INVISIBLE);
        // At its end the video is rewound to 0 and its play state reset.
        assertEquals(0, _video.getProgress());
        assertEquals(IPlayable.PlayState.RESET, _overlay.getPlayDelegate().getPlayState());
    }

    @Test
    public void aStartActionIsDoneWhenTheVideoEnds() throws Exception {
        SampleReader.media("clip.wav", 1000);
        open();
        // A one-element array lets the anonymous delegate record which callback ran.
        final String[] outcome = {"pending"};
        _overlay.executeAction(new StartOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            @Override public void done() { outcome[0] = "done"; }
            @Override public void cancel() { outcome[0] = "cancelled"; }
        }, OnEventOverlayBinding.Type.CLICK);
        waitUntilPlaying(_video);
        // Starting playback calls neither callback; the action is still open while the video
        // plays.
        assertEquals("pending", outcome[0]);
        SampleReader.idle(1500);
        SampleReader.waitFor("the action's end", () -> !"pending".equals(outcome[0]));
        // The end of the clip completes the action with done, not cancel.
        assertEquals("done", outcome[0]);
    }
}
