/*
 * Drives the reader activity under Robolectric on a copy of the sample folio and checks what a
 * reader sees: the page drawn, paging by swipe and fling, navto links, the table of contents
 * drawer, back navigation, up to the library, right-bound folios, and taps that show or hide the
 * action bar. Most tests start with open, which sets _library, _reader and _menu and waits until
 * the first page has a bitmap drawn, so the other helpers can run only after it. Touches go
 * through touch into the activity's dispatchTouchEvent. settle then runs the main looper frame by
 * frame so that scrolls and animations finish. Results are read from the FolioViewModel's current
 * folio scroll position and from the scroll view's scrollX.
 */
package com.evlaria.vector.free01.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.content.AssetView;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.folioview.toc.TocListItemView;
import com.evlaria.vector.free01.folioview.toc.TocListView;
import com.evlaria.vector.free01.folioview.view.FolioDrawerLayout;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.image.ReusingBitmapFactory;
import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.ScrollPosition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reader (FolioActivity) on the sample folio installed from a folder, opened from the library the
 * way FolioOpenController opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReusingBitmapFactory.class)
public class FolioReaderTest {

    @Rule public AppRule app = new AppRule();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open, except that aFolioThatIsNotViewableFinishesTheActivity sets only _library and
     * keeps its reader in a local.
     */
    private LibraryActivity _library;
    private FolioActivity _reader;
    /**
     * The menu filled in open; backItemVisible reads item visibility from this same object.
     */
    private RoboMenu _menu;

    // -------------------- the jobs --------------------

    @Test
    public void opensOnTheFirstArticleAndDrawsItsPage() throws Exception {
        open(false);
        // The description of the drawn canvas names the first article's raster page, so that page
        // was drawn.
        assertTrue(drawPage(0).contains("StackAssets/page.png"));
        assertEquals(ScrollPosition.BEGINNING, folio().getScrollPosition());
        assertEquals(0, folioScrollView().getScrollX());
        // The second article is laid out one page to the right, beyond the screen.
        assertEquals(folioScrollView().getWidth(), articleView(1).getLeft());
    }

    @Test
    public void aHorizontalSwipeMovesToTheSecondArticle() throws Exception {
        open(false);
        // w is the scroll view's width in pixels, one article page across.
        int w = folioScrollView().getWidth();
        // Drags from three quarters to one eighth of the width, 5/8 of a page to the left, without
        // holding, so the release is a fling.
        swipe(w * 3 / 4, w / 8, false);
        settle();
        // This is the ScrollPosition that the TOC test also expects once the second article is
        // opened.
        assertEquals(new ScrollPosition(768, 1, 1, 1), folio().getScrollPosition());
        assertEquals(w, folioScrollView().getScrollX());
    }

    @Test
    public void aNavtoLinkGoesToItsArticle() throws Exception {
        open(false);
        // tapLink already waits for the focus to reach index 1; settle then lets the scroll
        // finish, so scrollX lands on a full page width.
        tapLink();
        settle();
        assertEquals(folioScrollView().getWidth(), folioScrollView().getScrollX());
    }

    @Test
    public void theTocListsBothArticlesAndTappingOneOpensIt() throws Exception {
        open(false);
        // Opens the drawer; settle draws frames so that its slide completes before isDrawerOpen is
        // checked.
        shadowOf(_reader).clickMenuItem(R.id.menu_toc);
        settle();
        // The drawer is the folio view's parent, and the TOC list inside it has the id desktopToc.
        FolioDrawerLayout drawer = (FolioDrawerLayout) _reader.findViewById(R.id.folioView).getParent();
        TocListView toc = (TocListView) _reader.findViewById(R.id.desktopToc);
        assertTrue(drawer.isDrawerOpen(toc));
        assertEquals(List.of("art_raster", "art_pdf"), tocArticleIds(toc));
        // A row bound again gives its old thumbnail back to the pool, and the next binding reuses it.
        TocListItemView row = (TocListItemView) toc.getChildAt(0);
        Bitmap thumbnail = thumbnail(row);
        row.setArticle(row.getArticle());
        row.setArticle(row.getArticle());
        assertSame(thumbnail, thumbnail(row));

        // Clicks the second row, at position 1 with id 1.
        toc.performItemClick(toc.getChildAt(1), 1, 1);
        settle();
        assertEquals(new ScrollPosition(768, 1, 1, 1), folio().getScrollPosition());
        assertEquals(folioScrollView().getWidth(), folioScrollView().getScrollX());
        assertFalse(drawer.isDrawerOpen(toc));
    }

    @Test
    public void goingBackRestoresThePreviousPosition() throws Exception {
        open(false);
        assertFalse(backItemVisible());
        // Jumps to the second article through NavigationController, without touch input.
        AppRule.get(NavigationController.class).setFolioPosition(folio().getArticles().get(1));
        settle();
        assertEquals(folioScrollView().getWidth(), folioScrollView().getScrollX());
        assertTrue(backItemVisible());

        // Back returns to the first article and, with nothing left to go back to, hides its menu
        // item again.
        shadowOf(_reader).clickMenuItem(R.id.menu_back);
        settle();
        assertEquals(0, folio().getScrollPosition().getFocusIndex());
        assertEquals(0, folioScrollView().getScrollX());
        assertFalse(backItemVisible());
    }

    @Test
    public void upReturnsToTheLibrary() throws Exception {
        open(false);
        // The reader answers the up item by starting LibraryActivity, which the shadow reports as
        // the next started activity.
        shadowOf(_reader).clickMenuItem(android.R.id.home);
        Intent intent = shadowOf(_reader).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aFolioThatIsNotViewableFinishesTheActivity() throws Exception {
        // This test skips open and builds the library itself, so _reader stays null and the
        // helpers that use it are not called here.
        _library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel library = AppRule.get(LibraryModel.class);
        // Polls for up to 20 000 ms until the library model lists the folio with id sample-paid.
        AppRule.waitUntil("the library lists the sample", 20000, () -> library.getFolios().get("sample-paid") != null);
        // Paid, so never downloaded.
        Folio folio = library.getFolios().get("sample-paid");
        assertFalse(folio.isViewable());
        AppRule.get(FolioOpenController.class).openFolio(folio);
        // Only create runs, and the reader is already finishing after it, so a folio that is not
        // viewable is turned away during creation.
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class,
            shadowOf(_library).getNextStartedActivity()).create().get();
        assertTrue(reader.isFinishing());
    }

    // -------------------- rules the reader rests on --------------------

    @Test
    public void aRightBoundFolioOpensOnItsFirstArticleAtTheRightEnd() throws Exception {
        // A right-bound folio lists its articles last first; the first one is the rightmost page.
        open(true);
        assertEquals("art_raster", folio().getArticles().get(1).getId());
        assertEquals(new ScrollPosition(768, 1, 1, 1), folio().getScrollPosition());
        assertEquals(folioScrollView().getWidth(), folioScrollView().getScrollX());
        // The TOC reads in the folio's order, and checks the article in view when it opens.
        shadowOf(_reader).clickMenuItem(R.id.menu_toc);
        settle();
        TocListView toc = (TocListView) _reader.findViewById(R.id.desktopToc);
        assertEquals(List.of("art_raster", "art_pdf"), tocArticleIds(toc));
        // Position 0 is checked because art_raster, the article in view, is listed first.
        assertEquals(0, toc.getCheckedItemPosition());

        toc.performItemClick(toc.getChildAt(1), 1, 1);
        settle();
        assertEquals(new ScrollPosition(0, 0, 0, 0), folio().getScrollPosition());
        assertEquals(0, folioScrollView().getScrollX());
    }

    @Test
    public void aSlowDragUnderHalfAPageSnapsBackButAQuickFlickTurnsThePage() throws Exception {
        open(false);
        int w = folioScrollView().getWidth();
        // Drags a quarter page, from 3/4 to 1/2 of the width, and holds still for 300 ms before
        // lifting, so the release carries no fling speed.
        swipe(w * 3 / 4, w / 2, true);
        // Both articles show, the first keeps the focus.
        assertEquals(1, folio().getScrollPosition().getLastIndex());
        assertEquals(0, folio().getScrollPosition().getFocusIndex());
        settle();
        // Under half a page and with no fling, the reader snaps back to the first article.
        assertEquals(ScrollPosition.BEGINNING, folio().getScrollPosition());

        // The same quarter-page drag, released at speed, turns to the second article.
        swipe(w * 3 / 4, w / 2, false);
        settle();
        assertEquals(new ScrollPosition(768, 1, 1, 1), folio().getScrollPosition());
    }

    @Test
    public void aTapOnThePageTogglesTheHudButATapOnALinkDoesNot() throws Exception {
        open(false);
        assertFalse(_reader.getActionBar().isShowing());
        // Taps at mid-width on a row no overlay covers, so the tap reaches the page and not an
        // overlay.
        tap(folioScrollView().getWidth() / 2f, screenY(freeRow()));
        assertTrue(_reader.getActionBar().isShowing());
        tap(folioScrollView().getWidth() / 2f, screenY(freeRow()));
        assertFalse(_reader.getActionBar().isShowing());
        // The link takes this tap, so the action bar stays hidden.
        tapLink();
        assertFalse(_reader.getActionBar().isShowing());
    }

    // -------------------- helpers --------------------

    /** Copies stubs/folios/sample to a temporary folder and opens it from the library. */
    private void open(boolean rightBinding) throws Exception {
        // The relative path resolves against the working directory, like SAMPLE in
        // FolioXmlReaderTest.
        Path source = new File("stubs/folios/sample").toPath();
        Path dir = tmp.newFolder("sample").toPath();
        // Files.walk visits a folder before its contents, so each directory exists before files
        // are copied into it. The first path walked is the source folder itself, which maps onto
        // dir; dir already exists, and createDirectories accepts that. The try closes the walk's
        // stream.
        try (Stream<Path> files = Files.walk(source)) {
            // The method reference turns the stream into an Iterable, so the loop body can throw
            // the IOException of Files.copy, which a lambda passed to forEach could not.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Rebuilds each path under dir from its path relative to the source, so for
                // example art_raster/StackAssets/page.png lands at the same relative place in the
                // copy.
                Path copy = dir.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // Only the copy's Folio.xml is rewritten, and the sample folder is left as it is. If the
        // attribute is not written exactly as isRightBinding="false", the text stays unchanged.
        if (rightBinding) {
            Path manifest = dir.resolve("Folio.xml");
            Files.write(manifest, new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
                .replace("isRightBinding=\"false\"", "isRightBinding=\"true\"").getBytes(StandardCharsets.UTF_8));
        }
        // setup takes the library through its lifecycle to a resumed, visible activity before the
        // folio is opened from it.
        _library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Hands openFolio the copied folder. The intent this starts is taken from the library's
        // shadow and used to build FolioActivity.
        AppRule.get(FolioOpenController.class).openFolio(dir.toFile());
        _reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(_library).getNextStartedActivity())
            .setup().get();
        // The options menu, as the action bar asks for it.
        _menu = new RoboMenu(_reader);
        _reader.onCreateOptionsMenu(_menu);
        // art_raster is article 0, or article 1 when the folio is right-bound. Its page
        // description contains " with height=" once its bitmap has been drawn, and the wait gives
        // up after 20 000 ms.
        final int first = rightBinding ? 1 : 0;
        AppRule.waitUntil("the first page drawn", 20000, () -> drawPage(first).contains(" with height="));
    }

    private Folio folio() {
        return AppRule.get(FolioViewModel.class).getCurrentFolio();
    }

    private ViewGroup folioScrollView() {
        // The folio view's first child is the scrolling view that holds the article frames.
        return (ViewGroup) ((ViewGroup) _reader.findViewById(R.id.folioView)).getChildAt(0);
    }

    /** The frame of an article: the folio view controller gives it the article index as id. */
    private ViewGroup articleView(int index) {
        return (ViewGroup) folioScrollView().findViewById(index);
    }

    /** Draws the article's page content; the result tells what was drawn (" with height=" for a bitmap). */
    private String drawPage(int index) {
        // Returns an empty result while the scroll view, the article frame or the page is not yet
        // present, or while the page is not laid out (width 0), so waitUntil can keep polling
        // without a NullPointerException.
        AssetView page = folioScrollView() == null || articleView(index) == null ? null : findPage(articleView(index));
        if (page == null || page.getWidth() == 0) {
            return "";
        }
        // Draws the page into an ARGB_8888 bitmap of its own size; the shadow's description
        // records what was drawn on it.
        Bitmap canvas = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(canvas));
        return shadowOf(canvas).getDescription();
    }

    private static AssetView findPage(View view) {
        // Depth-first search for the first AssetView whose toString names a StackAssets page,
        // which matches both page.png and page.pdf.
        if (view instanceof AssetView && view.toString().contains("StackAssets/page.")) {
            return (AssetView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AssetView page = findPage(((ViewGroup) view).getChildAt(i));
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }

    private static Bitmap thumbnail(TocListItemView row) {
        // The row's image view holds a BitmapDrawable; the cast fails if it holds anything else.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.toc_list_item_image)).getDrawable()).getBitmap();
    }

    private static List<String> tocArticleIds(TocListView toc) {
        // Reads the adapter rather than the row views, so articles whose rows are not laid out are
        // listed too.
        return java.util.stream.IntStream.range(0, toc.getAdapter().getCount())
            .mapToObj(i -> ((Article) toc.getAdapter().getItem(i)).getId()).collect(Collectors.toList());
    }

    private boolean backItemVisible() {
        return _menu.findItem(R.id.menu_back).isVisible();
    }

    /** A horizontal drag along a row free of overlays, quick (a fling) or held still before the finger lifts. */
    private void swipe(int fromX, int toX, boolean hold) {
        // The whole drag runs along one y, the on-screen position of a row free of overlays.
        float y = screenY(freeRow());
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, fromX, y);
        // Five moves 10 ms apart and evenly spaced: from 3w/4 to w/2, the first move lands at 3w/4
        // - w/20 and the fifth at w/2.
        for (int i = 1; i <= 5; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5f, y);
        }
        // Holding waits 300 ms and then sends one more move at the same x, so the latest motion
        // before the release shows no speed.
        if (hold) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            touch(down, MotionEvent.ACTION_MOVE, toX, y);
        }
        // Every event of the gesture shares the down time of the ACTION_DOWN.
        touch(down, MotionEvent.ACTION_UP, toX, y);
    }

    /** A row of the first page that no overlay covers (a slideshow takes swipes itself). */
    private int freeRow() {
        // Starts at row 0 and pushes the row below each overlay whose vertical span meets the 20
        // px band from row to row + 20. It repeats until a full pass moves nothing, since a move
        // can bring the band onto another overlay. For example, overlays spanning 0..50 and
        // 40..100 move the row to 50, then to 100, and the result is 110.
        int row = 0;
        for (boolean moved = true; moved; ) {
            moved = false;
            for (Overlay overlay : folio().getArticles().get(0).getPortraitTiles().get(0).overlays) {
                if (overlay.portraitBounds.top <= row + 20 && overlay.portraitBounds.bottom > row) {
                    row = overlay.portraitBounds.bottom;
                    moved = true;
                }
            }
        }
        // Adding 10 puts the point in the middle of the free 20 px band.
        return row + 10;
    }

    private float screenY(int pageY) {
        int[] at = new int[2];
        folioScrollView().getLocationOnScreen(at);
        // Page y to screen y: the scroll view's top on screen plus the y scaled by the folio's
        // anchor scale, so with top 50 and scale 0.5, page row 110 is at 105.
        return at[1] + pageY * AppRule.get(FolioViewModel.class).getCurrentFolioAnchorScale();
    }

    /** Taps link1 of the first page (navto://art_pdf); its action runs in the background. */
    private void tapLink() throws Exception {
        for (Overlay overlay : folio().getArticles().get(0).getPortraitTiles().get(0).overlays) {
            if ("link1".equals(overlay.id)) {
                // Taps the centre of link1, with page coordinates scaled by the anchor scale.
                tap(overlay.portraitBounds.centerX() * AppRule.get(FolioViewModel.class).getCurrentFolioAnchorScale(),
                    screenY(overlay.portraitBounds.centerY()));
            }
        }
        // If no overlay has the id link1, no tap is made and this wait runs out after 10 000 ms.
        AppRule.waitUntil("the link followed", 10000, () -> folio().getScrollPosition().getFocusIndex() == 1);
    }

    /** A tap, and a wait past the double-tap timeout so that it is confirmed. */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Held for 50 ms, short enough to count as a tap and not a long press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(down, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private void touch(long downTime, int action, float x, float y) {
        // The down time is shared across a gesture while the event time is read now, so the looper
        // idles between calls become the spacing between events.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        _reader.dispatchTouchEvent(event);
        // Recycled once dispatch returns, which hands it back to MotionEvent's pool.
        event.recycle();
    }

    /** Lets animations and posted work run their course, drawing a frame every 16 ms (the drawer slides as it is drawn). */
    private void settle() {
        // 100 frames of 16 ms give 1.6 s of simulated time, and drawing the decor view into a 1x1
        // bitmap each frame advances the animations that step as they are drawn.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            _reader.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }
}
