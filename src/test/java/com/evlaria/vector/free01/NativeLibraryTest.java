package com.evlaria.vector.free01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;

/** The native library of LibraryActivity against the stub server's sample folios. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLibraryTest {

    @Rule
    public AppRule app = new AppRule();

    /** The covers the library shows, in grid order. */
    static List<CoverView> covers(View view) {
        List<CoverView> covers = new ArrayList<>();
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE) {
            covers.add((CoverView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                covers.addAll(covers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return covers;
    }

    static String text(CoverView cover, int id) {
        return ((TextView) cover.findViewById(id)).getText().toString();
    }

    static boolean hasPreview(CoverView cover) {
        return ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable() instanceof BitmapDrawable;
    }

    /** Starts the library and waits until both sample folios show with their previews. */
    static boolean showsAction(CoverView cover) {
        return cover.findViewById(R.id.cover_action_button).getVisibility() == View.VISIBLE;
    }

    static LibraryActivity openLibrary() throws Exception {
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppRule.waitUntil("the covers", 10000, () -> {
            List<CoverView> covers = covers(library.getWindow().getDecorView());
            return covers.size() == 2 && hasPreview(covers.get(0)) && hasPreview(covers.get(1));
        });
        return library;
    }

    @Test
    public void listsTheSampleFoliosWithTheirCoversAndTheFreeFoliosDownload() throws Exception {
        List<CoverView> covers = covers(openLibrary().getWindow().getDecorView());

        assertEquals("Sample", text(covers.get(0), R.id.cover_title));
        assertEquals("Download", text(covers.get(0), R.id.cover_action_button));
        assertEquals("Sample", text(covers.get(1), R.id.cover_title));
        assertEquals("Buy $1.99", text(covers.get(1), R.id.cover_action_button));
    }

    @Test
    public void downloadingTheFreeFolioThenViewOpensFolioActivity() throws Exception {
        LibraryActivity library = openLibrary();
        final CoverView free = covers(library.getWindow().getDecorView()).get(0);
        free.findViewById(R.id.cover_action_button).performClick();

        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
        assertEquals("View", text(free, R.id.cover_action_button));

        free.findViewById(R.id.cover_action_button).performClick();
        AppRule.waitUntil("the reader", 10000, () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void aDownloadStartedOfflineOffersItsResumeWhichCompletesOnceOnline() throws Exception {
        final CoverView free = covers(openLibrary().getWindow().getDecorView()).get(0);
        AppRule.setWifiConnected(false);
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        free.findViewById(R.id.cover_action_button).performClick();

        AppRule.waitUntil("the resume", 10000, () -> free.findViewById(R.id.cover_progress_bar).getVisibility() == View.VISIBLE && showsAction(free));
        assertEquals("Download", text(free, R.id.cover_action_button));
        AppRule.setWifiConnected(true);
        AppRule.get(NetworkUtils.class).updateNetworkInfo();
        free.findViewById(R.id.cover_action_button).performClick();
        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
    }

    @Test
    public void aNewServerVersionShowsUpdateOnTheCoverWhichInstallsIt() throws Exception {
        final CoverView free = covers(openLibrary().getWindow().getDecorView()).get(0);
        free.findViewById(R.id.cover_action_button).performClick();
        AppRule.waitUntil("the download", 20000, () -> "Archive".equals(text(free, R.id.cover_second_action_button)));
        app.server().publishNewVersion("sample");
        AppRule.get(LibraryModel.class).update();

        AppRule.waitUntil("the update button", 10000, () -> "Update".equals(text(free, R.id.cover_action_button)));
        free.findViewById(R.id.cover_action_button).performClick();
        final Folio folio = AppRule.get(LibraryModel.class).getFolios().get("sample");
        AppRule.waitUntil("the update", 20000, () -> folio.getInstalledVersion() == 2 && "Archive".equals(text(free, R.id.cover_second_action_button)));
        assertEquals("View", text(free, R.id.cover_action_button));
        for (Article article : folio.getArticles()) {
            assertEquals(2, article.getInstalledVersion());
            assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
        }
    }
}
