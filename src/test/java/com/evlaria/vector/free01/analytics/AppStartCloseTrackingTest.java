/*
 * Checks the analytics start and close hits that LibraryActivity's lifecycle produces, by reading
 * the requests the stub server's collector received. Each test first opens the library once to
 * answer the usage-tracking prompt, yes or no, and closes it. The answer is kept, so a second
 * library session then runs opted in or opted out. Hits are told apart by their pageName query
 * parameter, and the waits poll the collector.
 */
package com.evlaria.vector.free01.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.library.settings.SettingsActivity;
import com.evlaria.vector.free01.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** TrackerService, created with the library screen, and the hits it sends to the stub collector. */
@RunWith(RobolectricTestRunner.class)
public class AppStartCloseTrackingTest {

    @Rule
    public AppRule app = new AppRule();

    /** The hits the stub collector received with the given page name. */
    private List<String> hits(String pageName) {
        List<String> hits = new ArrayList<>();
        for (String hit : app.server().analyticsHits()) {
            // Spaces become plus signs, and the trailing & bounds the value: App Start matches
            // pageName=App+Start& but not a longer name such as pageName=App+Starts.
            if (hit.contains("pageName=" + pageName.replace(' ', '+') + "&")) {
                hits.add(hit);
            }
        }
        return hits;
    }

    /** Opens the library, where one prompt asks whether usage may be tracked, and answers it. */
    private static ActivityController<LibraryActivity> openLibraryAndAnswerPrompt(int button) {
        // Leaving and coming back before an answer leaves the one prompt.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup().pause().stop().restart().start().resume();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        // The latest dialog is that single prompt, checked by its message before it is answered.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(library.get().getString(R.string.usage_tracking_dialog_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(button).performClick();
        // Runs the main looper's pending tasks, so the answer takes effect before the caller goes
        // on.
        ShadowLooper.idleMainLooper();
        return library;
    }

    @Test
    public void optedInOpeningAndClosingTheAppSendsStartAndCloseHits() throws Exception {
        // The test then expects exactly one start hit, from the second session, so this first
        // session adds none.
        openLibraryAndAnswerPrompt(DialogInterface.BUTTON_POSITIVE).pause().stop().destroy();

        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        AppRule.waitUntil("the start hit", 10000, () -> hits("App Start").size() == 1);
        // The hit path carries the analytics account ID from the shipped settings.
        assertTrue(hits("App Start").get(0).contains("sample-analytics/"));

        library.pause().stop().destroy();
        AppRule.waitUntil("the close hit", 10000, () -> hits("App Close").size() == 1);
        // Closing must not add a second start hit.
        assertEquals(1, hits("App Start").size());
    }

    @Test
    public void optedOutSendsNothing() throws Exception {
        openLibraryAndAnswerPrompt(DialogInterface.BUTTON_NEGATIVE).pause().stop().destroy();
        // A full second session runs opted out.
        Robolectric.buildActivity(LibraryActivity.class).setup().pause().stop().destroy();

        assertFalse(AppRule.get(TrackerService.class).getTrackerEnabled());
        // No hit at all reaches the collector, from either session.
        assertEquals(new ArrayList<String>(), app.server().analyticsHits());
    }

    /** A rotation stops and restarts the activity: the session goes on, with no close and no second start. */
    @Test
    public void aRotationIsNeitherACloseNorAStart() throws Exception {
        openLibraryAndAnswerPrompt(DialogInterface.BUTTON_POSITIVE).pause().stop().destroy();

        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // recreate plays a rotation between setup and the close.
        library.recreate();
        library.pause().stop().destroy();
        AppRule.waitUntil("the close hit", 10000, () -> hits("App Close").size() == 1);
        assertEquals(1, hits("App Start").size());
    }

    /** The start of a session opened offline is kept, and sent once the app is online again. */
    @Test
    public void aStartOfflineIsSentWhenBackOnline() throws Exception {
        openLibraryAndAnswerPrompt(DialogInterface.BUTTON_POSITIVE).pause().stop().destroy();

        AppRule.setWifiConnected(false);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // The start is awaited in the monitor's list rather than at the collector, since the
        // session began offline.
        AppRule.waitUntil("the start", 10000, () -> AppRule.get(AnalyticsAppStartCloseMonitor.class).getStartedActivitiesList().contains("LibraryActivity"));
        // Taken before going back online, so a start sent afterwards carries a time at or after
        // it.
        long backOnline = System.currentTimeMillis();
        AppRule.setWifiConnected(true);
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        library.pause().stop().destroy();

        AppRule.waitUntil("the close hit", 10000, () -> hits("App Close").size() == 1);
        // For a path ending /s12345?x the parse reads 12345, the text between the last /s and the
        // ?.
        String start = hits("App Start").get(0);
        // Each hit's path ends with s<the time it was sent>.
        assertTrue(start, Long.parseLong(start.substring(start.lastIndexOf("/s") + 2, start.indexOf('?'))) >= backOnline);
    }

    @Test
    public void thePromptsAnswerIsWhatTheSettingsCheckboxShows() throws Exception {
        LibraryActivity library = openLibraryAndAnswerPrompt(DialogInterface.BUTTON_POSITIVE).get();

        shadowOf(library).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference optIn = (CheckBoxPreference) fragment.findPreference(MainApplication.getResourceString(R.string.analytics_subscribe_key));
        // Answering yes sets both the settings checkbox and the tracker's enabled flag.
        assertTrue(optIn.isChecked());
        assertTrue(AppRule.get(TrackerService.class).getTrackerEnabled());
    }
}
