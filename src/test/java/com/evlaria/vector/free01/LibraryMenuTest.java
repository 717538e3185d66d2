/*
 * Drives LibraryActivity's options menu under Robolectric: signing in through the auth dialog with
 * an empty ID and with a wrong password, opening settings and showing the about box. Results are
 * read back from the menu title, the dialog's error text, the next started activity and the latest
 * alert dialog. Where the app answers asynchronously, the tests poll with AppRule.waitUntil
 * instead of asserting at once.
 */
package com.evlaria.vector.free01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library menu's items: sign in and out, settings, about. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest {

    @Rule
    public AppRule app = new AppRule();

    private static String signInTitle(LibraryActivity library) {
        // Reads the sign-in item's current title, which shows whether the menu offers Sign in or
        // Sign out.
        return shadowOf(library).getOptionsMenu().findItem(R.id.action_sign_in).getTitle().toString();
    }

    /** Opens the sign-in dialog from the menu, enters the ID and password and taps Sign in. */
    private static Dialog signIn(LibraryActivity library, String id, String password) {
        shadowOf(library).clickMenuItem(R.id.action_sign_in);
        // The dialog is found through its fragment tag, so the menu click above must already have
        // added that fragment.
        Dialog dialog = ((DialogFragment) library.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.auth_identifier)).setText(id);
        ((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
        // Returns right after the click, so the caller must await any asynchronous result.
        dialog.findViewById(R.id.sign_in_button).performClick();
        return dialog;
    }

    private static String error(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.auth_error)).getText().toString();
    }

    @Test
    public void signInRefusesAnEmptyIdThenSignsInAndTheMenuOffersSignOut() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertEquals("Sign in", signInTitle(library));

        Dialog dialog = signIn(library, "", "secret");
        // An empty ID is refused at once with no wait, and the dialog stays open for the retry
        // below.
        assertEquals(library.getString(R.string.auth_id_invalid), error(dialog));

        ((EditText) dialog.findViewById(R.id.auth_identifier)).setText("reader@example.com");
        // The password from the first try is still in its field, so only the ID changes for this
        // second click.
        dialog.findViewById(R.id.sign_in_button).performClick();
        AppRule.waitUntil("the sign-in", 10000, () -> AppRule.get(LibraryModel.class).isSignedIn());
        // The menu title may change after the model signs in, so it is polled separately.
        AppRule.waitUntil("Sign out in the menu", 10000, () -> "Sign out".equals(signInTitle(library)));
    }

    @Test
    public void aWrongPasswordShowsTheRefusalAndTheMenuStillOffersSignIn() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final Dialog dialog = signIn(library, "reader@example.com", "wrong");

        // Waits for any error text at all, then checks that it is the unexpected-failure message
        // rather than the invalid-ID one.
        AppRule.waitUntil("the refusal", 10000, () -> error(dialog).length() > 0);
        assertEquals(library.getString(R.string.auth_unexpected_failure_message), error(dialog));
        assertTrue(dialog.isShowing());
        assertEquals("Sign in", signInTitle(library));
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(library).clickMenuItem(R.id.action_settings);

        // getNextStartedActivity takes the intent that the menu click started; Robolectric does
        // not launch it, so the settings activity is built from it by hand.
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The analytics opt-in preference must be present under its key.
        assertNotNull(fragment.findPreference(settings.getString(R.string.analytics_subscribe_key)));
    }

    @Test
    public void aboutShowsTheVersion() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(library).clickMenuItem(R.id.action_about);

        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(library.getString(R.string.about_dialog_body)));
        // The message must begin with the about body text and also contain the version text.
        assertTrue(message, message.contains("v32.0"));
    }
}
