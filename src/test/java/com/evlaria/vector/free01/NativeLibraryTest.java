/*
 * Exercises LibraryActivity's native library against the stub server's two sample folios, the
 * first free with Download and the second priced, as the first test asserts. Covers are found by
 * walking the window's view tree, and openLibrary waits until both show bitmap previews before any
 * test clicks. The tests then press cover buttons and poll the button labels, the started activity
 * or LibraryModel. Some of them switch the shadowed network between Wi-Fi off, Wi-Fi on and mobile
 * to drive the offline resume and the metered prompt. LibraryStart also uses the static helpers.
 */
package com.evlaria.vector.free01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.library.CoverView;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The native library of LibraryActivity against the stub server's sample folios. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLibraryTest {

    @Rule
    public AppRule app = new AppRule();

    /** The covers the library shows, in grid order. */
    static List<CoverView> covers(View view) {
        List<CoverView> covers = new ArrayList<>();
        // A visible cover is added without looking inside it; the visibility check is on the cover
        // alone, so a visible cover under a hidden parent is still listed.
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE) {
            covers.add((CoverView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The children's results are appended in child index order.
                covers.addAll(covers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return covers;
    }

    static String text(CoverView cover, int id) {
        return ((TextView) cover.findViewById(id)).getText().toString();
    }

    static boolean hasPreview(CoverView cover) {
        // Only a BitmapDrawable counts; a null drawable or any other drawable type reads as no
        // preview yet.
        return ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable() instanceof BitmapDrawable;
    }

    /** Starts the library and waits until both sample folios show with their previews. */
    static boolean showsAction(CoverView cover) {
        // True only for VISIBLE; INVISIBLE and GONE both count as no action.
        return cover.findViewById(R.id.cover_action_button).getVisibility() == View.VISIBLE;
    }

    static LibraryActivity openLibrary() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppRule.waitUntil("the covers", 10000, () -> {
            List<CoverView> covers = covers(library.getWindow().getDecorView());
            // Exactly two covers are required, so a third folio from the server would keep the
            // wait going until its limit.
            return covers.size() == 2 && hasPreview(covers.get(0)) && hasPreview(covers.get(1));
        });
        return library;
    }

    @Test
    public void listsTheSampleFoliosWithTheirCoversAndTheFreeFoliosDownload() throws Exception {
        List<CoverView> covers = covers(openLibrary().getWindow().getDecorView());

        assertEquals("Sample", text(covers.get(0), R.id.cover_title));
        // Index 0 is the free folio with Download and index 1 the priced one; the other tests rely
        // on this order.
        assertEquals("Download", text(covers.get(0), R.id.cover_action_button));
        assertEquals("Sample", text(covers.get(1), R.id.cover_title));
        assertEquals("Buy $1.99", text(covers.get(1), R.id.cover_action_button));
    }

    @Test
    public void downloadingTheFreeFolioThenViewOpensFolioActivity() throws Exception {
        LibraryActivity library = openLibrary();
        final CoverView free = covers(library.getWindow().getDecorView()).get(0);
        free.findViewById(R.id.cover_action_button).performClick();

        // Once the folio is downloaded, the second button reads Archive, which marks the finished
        // download; the first button has then turned to View.
        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
        assertEquals("View", text(free, R.id.cover_action_button));

        free.findViewById(R.id.cover_action_button).performClick();
        // peekNextStartedActivity is polled without consuming the intent, and
        // getNextStartedActivity then takes it.
        AppRule.waitUntil("the reader", 10000, () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void aDownloadStartedOfflineOffersItsResumeWhichCompletesOnceOnline() throws Exception {
        final CoverView free = covers(openLibrary().getWindow().getDecorView()).get(0);
        AppRule.setWifiConnected(false);
        // updateNetworkInfo follows each Wi-Fi switch, so NetworkUtils sees the new state before
        // the click.
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        free.findViewById(R.id.cover_action_button).performClick();

        // The offline download leaves its progress bar showing while the action button comes back,
        // labelled Download as asserted below, to resume it.
        AppRule.waitUntil("the resume", 10000, () -> free.findViewById(R.id.cover_progress_bar).getVisibility() == View.VISIBLE && showsAction(free));
        assertEquals("Download", text(free, R.id.cover_action_button));
        AppRule.setWifiConnected(true);
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        // Pressing Download again once online must carry the same download through to Archive.
        free.findViewById(R.id.cover_action_button).performClick();
        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
    }

    @Test
    public void aNewServerVersionShowsUpdateOnTheCoverWhichInstallsIt() throws Exception {
        final CoverView free = covers(openLibrary().getWindow().getDecorView()).get(0);
        free.findViewById(R.id.cover_action_button).performClick();
        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
        // The stub server publishes a second version of the sample folio and the model is asked to
        // refresh; the wait below expects the cover's button to read Update.
        app.server().publishNewVersion("sample");
        AppRule.get(LibraryModel.class).update();

        AppRule.waitUntil("the update button", 10000, () -> "Update".equals(text(free, R.id.cover_action_button)));
        free.findViewById(R.id.cover_action_button).performClick();
        final Folio folio = AppRule.get(LibraryModel.class).getFolios().get("sample");
        // After the update, every article must also be at version 2 with its Folio.xml on disk, as
        // the loop checks.
        AppRule.waitUntil("the update", 20000, () -> folio.getInstalledVersion() == 2 && "Archive".equals(text(free, R.id.cover_second_action_button)));
        assertEquals("View", text(free, R.id.cover_action_button));
        for (Article article : folio.getArticles()) {
            assertEquals(2, article.getInstalledVersion());
            assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
        }
    }

    private static AlertDialog meteredPrompt() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest alert only while it is showing with the Metered connection title,
        // else null; String.valueOf turns a null title into text instead of throwing.
        return latest != null && latest.isShowing() && "Metered connection".equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
    }

    @Test
    public void onAMeteredNetworkTheFirstUpdateIsAskedForAgainAfterARotation() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected mobile one, and NetworkUtils is refreshed before
        // the activity is built so the first library load meets it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        AppRule.waitUntil("the prompt", 10000, () -> meteredPrompt() != null);
        final AlertDialog first = meteredPrompt();

        // recreate runs a configuration change, such as a rotation, on the same controller.
        library.recreate();
        // A different dialog object shows that the recreated activity asked anew, rather than the
        // first prompt still being on screen.
        AppRule.waitUntil("the prompt again", 10000, () -> meteredPrompt() != null && meteredPrompt() != first);
        meteredPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the prompt lets the library load, shown by the two covers in the recreated
        // activity.
        AppRule.waitUntil("the covers", 10000, () -> covers(library.get().getWindow().getDecorView()).size() == 2);
    }
}
