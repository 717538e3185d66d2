/*
 * Opens the sample reader, finds its multi-state overlay and waits until it shows S1 with only
 * S1's button selected before each test. shown() reads the state as one string, the visible
 * StateView's name followed by the pressed state buttons in brackets, so each check is a single
 * string compare. Every tap is followed by polling that string while the main looper advances, so
 * state changes that take looper time can finish first. Buttons are found by the id in their
 * overlay data among all ButtonOverlayViews on screen.
 */
package com.evlaria.vector.free01.content.overlays;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evlaria.vector.free01.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample's slideshow "ss1" (states S1 to S3, previous and next buttons, a button per state)
 * and the page's button "btn1", whose click changes the slideshow to S1.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Rule public AppRule app = new AppRule();

    private SampleReader _reader;
    private MultiStateOverlayView _slideshow;

    private ButtonOverlayView button(String id) throws Exception {
        for (ButtonOverlayView button : _reader.views(ButtonOverlayView.class)) {
            if (button.getData().id.equals(id)) {
                return button;
            }
        }
        // Only reached when no button on screen carries the id; views() has already waited for the
        // first button to be in view.
        throw new AssertionError("no button " + id);
    }

    /** The state the slideshow shows, and the state buttons shown selected, e.g. "S2 [S2]". */
    private String shown() throws Exception {
        // The last visible child wins; if no child is visible the string starts with "null".
        String shown = null;
        for (int i = 0; i < _slideshow.getChildCount(); i++) {
            if (_slideshow.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = ((StateView) _slideshow.getChildAt(i)).getName();
            }
        }
        String selected = "";
        for (int i = 1; i <= 3; i++) {
            // State i's button is numbered i + 2: S1 is ss1_Button_3P_S1 and S3 is
            // ss1_Button_5P_S3.
            if (button("ss1_Button_" + (i + 2) + "P_S" + i).isPressed()) {
                // Two pressed buttons give "S1 S3", so a stale selection shows up in the compare.
                selected += (selected.isEmpty() ? "S" : " S") + i;
            }
        }
        return shown + " [" + selected + "]";
    }

    private void tapAndWait(String buttonId, final String expected) throws Exception {
        _reader.tap(button(buttonId));
        SampleReader.waitFor("slideshow at " + expected, () -> shown().equals(expected));
    }

    private void open() throws Exception {
        _reader = new SampleReader();
        _slideshow = _reader.view(MultiStateOverlayView.class);
        SampleReader.waitFor("slideshow at S1 [S1]", () -> shown().equals("S1 [S1]"));
    }

    @Test
    public void nextButtonMovesToTheNextStateAndTheStateButtonsFollow() throws Exception {
        open();
        tapAndWait("ss1_Button_2P_nextSlide", "S2 [S2]");
    }

    @Test
    public void buttonRunsItsActionOnTap() throws Exception {
        open();
        tapAndWait("ss1_Button_5P_S3", "S3 [S3]");
        tapAndWait("btn1", "S1 [S1]");
    }

    @Test
    public void nextAndPreviousWrapAroundTheEnds() throws Exception {
        open();
        // Previous from S1 wraps to S3, then next from S3 wraps to S1.
        tapAndWait("ss1_Button_1P_previousSlide", "S3 [S3]");
        tapAndWait("ss1_Button_2P_nextSlide", "S1 [S1]");
    }
}
