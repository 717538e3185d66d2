/*
 * Checks FolioXmlReader against the sample folio on disk and against small inline article XML. A
 * top-level Folio.xml is read into a Folio with its ordered articles. Each article's Folio.xml is
 * read into an ArticleDescriptor whose portrait tiles carry a content asset and overlays. The
 * helpers build the input stream and article folder the reader needs, find overlays on a tile by
 * id, and form the file Uris that sources written relative to an article folder should resolve to.
 * The last test feeds incomplete or inconsistent XML and expects each such read to end in
 * FolioReaderException.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.ChangeStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.HyperlinkOverlay;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.MultiStateOverlay;
import com.evlaria.vector.free01.foliomodel.NextStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OpenLinkAction;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.OverlayActionGroup;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.SleepOverlayAction;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    /**
     * Absolute, so the expected Uris built from it in inArticle are full file paths, as are those
     * the reader resolves from the same folders.
     */
    static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();

    private final FolioXmlReader _reader = AppRule.get(FolioXmlReader.class);

    /** Reads an article's Folio.xml the way ArticleParse does: the stream and the article folder. */
    private ArticleDescriptor readArticle(String articleId) throws Exception {
        File dir = new File(SAMPLE, articleId);
        return _reader.readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false);
    }

    /**
     * Wraps the fragment in a vertical contentStack with id a and target dimensions 1024x768, and
     * reads it as if it lay in SAMPLE/a, so relative sources resolve under that folder; for
     * example source img/one.png is expected at SAMPLE/a/img/one.png.
     */
    private ArticleDescriptor readArticleXml(String overlaysAndAssets) throws Exception {
        String xml = "<contentStack id=\"a\" targetDimensions=\"1024x768\" layout=\"vertical\">" + overlaysAndAssets + "</contentStack>";
        return _reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), new File(SAMPLE, "a"), false);
    }

    /**
     * Linear search by id over the tile's overlays. A missing id fails with an AssertionError
     * naming the id and the tile index, instead of returning null, which the callers' casts would
     * pass on until a later field access threw a NullPointerException.
     */
    private static Overlay overlay(Tile tile, String id) {
        for (Overlay overlay : tile.overlays) {
            if (overlay.id.equals(id)) {
                return overlay;
            }
        }
        throw new AssertionError("no overlay " + id + " on tile " + tile.index);
    }

    /**
     * Expected Uri of a resource written relative to an article: inArticle("art_raster",
     * "StackAssets/page.png") is the file Uri of SAMPLE/art_raster/StackAssets/page.png.
     */
    private static Uri inArticle(String articleId, String path) {
        return Uri.fromFile(new File(SAMPLE, articleId + "/" + path));
    }

    @Test
    public void topLevelFolioXmlGivesFolioWithBothArticles() throws Exception {
        Folio folio = _reader.readTopLevelFolioXml(new FileInputStream(new File(SAMPLE, "Folio.xml")), Uri.fromFile(SAMPLE));

        assertEquals("sample", folio.getId());
        assertEquals(1024, folio.getTargetDimensions().wideDimension);
        List<Article> articles = folio.getArticles();
        assertEquals(2, articles.size());
        assertEquals("art_raster", articles.get(0).getId());
        // Indexes follow the order in which the articles are listed, starting at 0.
        assertEquals(0, articles.get(0).getIndex());
        assertEquals("PDF page", articles.get(1).getTitle());
        assertEquals(1, articles.get(1).getIndex());
        // Each article's folder is found under the folio folder by its id.
        assertEquals(new File(SAMPLE, "art_pdf"), articles.get(1).getRoot());
    }

    @Test
    public void articleFolioXmlsGiveTilesAndOverlays() throws Exception {
        // Read through readArticle, so content and overlay sources resolve under
        // SAMPLE/art_raster.
        ArticleDescriptor raster = readArticle("art_raster");
        assertEquals("art_raster", raster.id);
        assertEquals(1, raster.portraitTiles.size());
        Tile page = raster.portraitTiles.get(0);
        // The single portrait page spans 0..768 across and 0..1024 down, so the tile starts at the
        // stack origin.
        assertEquals(new Rect(0, 0, 768, 1024), page.bounds);
        assertTrue(page.content instanceof RasterAsset);
        assertEquals(inArticle("art_raster", "StackAssets/page.png"), page.content.uri);
        assertEquals(inArticle("art_raster", "StackAssets/thumb.png"), page.browseThumbnail.uri);

        // The slideshow becomes a multistate overlay of its three images (the button skins are not
        // states), with a previous and a next button stepping through it.
        MultiStateOverlay slideshow = (MultiStateOverlay) overlay(page, "ss1");
        assertEquals(new Rect(84, 80, 684, 480), slideshow.portraitBounds);
        // Comparing through keySet().toArray() checks the iteration order of the states map as
        // well as its keys, so the states must keep the order of the slideshow's images.
        assertEquals(Arrays.asList("S1", "S2", "S3"), Arrays.asList(slideshow.states.keySet().toArray()));
        assertEquals("S1", slideshow.defaultState.id);
        ImageOverlay secondImage = (ImageOverlay) slideshow.states.get("S2").portraitChildren.get(0);
        assertEquals(inArticle("art_raster", "OverlayResources/ss_2.png"), secondImage.portraitAsset.uri);
        // The generated previous and next buttons are found under ids that begin with the
        // slideshow id ss1.
        ButtonOverlay previous = (ButtonOverlay) overlay(page, "ss1_Button_1P_previousSlide");
        ButtonOverlay next = (ButtonOverlay) overlay(page, "ss1_Button_2P_nextSlide");
        assertEquals(new Rect(604, 490, 684, 550), next.portraitBounds);
        assertEquals(inArticle("art_raster", "OverlayResources/next.png"), next.portraitNormalAsset.uri);
        // Each button's first binding is an on-event binding whose action steps the slideshow:
        // backwards for previous, forwards for next, with the forward one naming ss1 as its
        // target.
        NextStateOverlayAction back = (NextStateOverlayAction) ((OnEventOverlayBinding) previous.bindings.get(0)).action;
        NextStateOverlayAction forward = (NextStateOverlayAction) ((OnEventOverlayBinding) next.bindings.get(0)).action;
        assertFalse(back.isForwardDirection);
        assertTrue(forward.isForwardDirection);
        assertEquals("ss1", forward.target);

        WebviewOverlay web = (WebviewOverlay) overlay(page, "web1");
        assertEquals(inArticle("art_raster", "OverlayResources/web/index.html"), web.uri);
        HyperlinkOverlay link = (HyperlinkOverlay) overlay(page, "link1");
        // The navto link stays a navto Uri; it is not resolved to a file under the article folder.
        assertEquals(Uri.parse("navto://art_pdf"), link.uri);
        ButtonOverlay button = (ButtonOverlay) overlay(page, "btn1");
        assertEquals(inArticle("art_raster", "OverlayResources/btn_down.png"), button.portraitDownAsset.uri);
        // The button's first binding is a click whose action changes state to S1.
        OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        assertEquals("S1", ((ChangeStateOverlayAction) click.action).state);

        ArticleDescriptor pdf = readArticle("art_pdf");
        // The pdf article's first tile holds a PdfAsset; its page index 1 and width 768 come from
        // that article's XML.
        PdfAsset pdfPage = (PdfAsset) pdf.portraitTiles.get(0).content;
        assertEquals(1, pdfPage.pageIndex);
        // Only the path is compared, so nothing else the Uri carries affects this check.
        assertEquals(new File(SAMPLE, "art_pdf/StackAssets/page.pdf").getPath(), pdfPage.uri.getPath());
        assertEquals(768, pdfPage.size.width);
    }

    @Test
    public void bindingsReadNestedActionsAndMatches() throws Exception {
        // One button on a single raster page. Its bindings are an onEvent for doubleClick, whose
        // sequence group nests a sleep and an openLink, followed by a match binding.
        ArticleDescriptor ad = readArticleXml("<portraitAssets><asset><content type=\"raster\" source=\"p.png\" width=\"768\" height=\"1024\"/></asset></portraitAssets>"
                + "<overlays><overlay id=\"b\" type=\"button\"><portraitBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/><bindings>"
                + "<onEvent type=\"doubleClick\"><group type=\"sequence\"><sleep timeInMs=\"250\"/><openLink uri=\"other/page.html\" openInApp=\"true\"/></group></onEvent>"
                + "<match target=\"ss\" attributeToMatch=\"state\" valueToMatch=\"S2\" attributeToSet=\"selected\" valueToSetIfMatch=\"true\"/>"
                + "</bindings></overlay></overlays>");

        ButtonOverlay button = (ButtonOverlay) overlay(ad.portraitTiles.get(0), "b");
        // Bindings keep document order: the onEvent is at index 0 and the match at index 1.
        OnEventOverlayBinding doubleClick = (OnEventOverlayBinding) button.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.DOUBLECLICK, doubleClick.type);
        OverlayActionGroup group = (OverlayActionGroup) doubleClick.action;
        assertEquals(OverlayActionGroup.Type.SEQUENCE, group.type);
        // Actions in a group also keep their order, sleep first and then openLink, and timeInMs
        // 250 is read as a number.
        assertEquals(250, ((SleepOverlayAction) group.actions.get(0)).timeInMs);
        OpenLinkAction open = (OpenLinkAction) group.actions.get(1);
        assertTrue(open.openInApp);
        // A link stays as written; it is resolved when it is opened.
        assertEquals(Uri.parse("other/page.html"), open.uri);
        MatchOverlayBinding match = (MatchOverlayBinding) button.bindings.get(1);
        assertEquals("S2", match.valueToMatch);
        assertEquals("true", match.valueToSetIfMatch);
        // The XML gives no valueToSetIfNoMatch, so it stays null.
        assertNull(match.valueToSetIfNoMatch);
    }

    @Test
    public void anUnknownActionIsSkippedAndTheArticleStillReads() throws Exception {
        // The sequence holds an unknown vibrate element ahead of a valid sleep.
        ArticleDescriptor ad = readArticleXml("<portraitAssets><asset><content type=\"raster\" source=\"p.png\" width=\"768\" height=\"1024\"/></asset></portraitAssets>"
                + "<overlays><overlay id=\"b\" type=\"button\"><portraitBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/><bindings>"
                + "<onEvent type=\"click\"><group type=\"sequence\"><vibrate/><sleep timeInMs=\"250\"/></group></onEvent>"
                + "</bindings></overlay></overlays>");

        OverlayActionGroup group = (OverlayActionGroup) ((OnEventOverlayBinding) ((ButtonOverlay) overlay(ad.portraitTiles.get(0), "b")).bindings.get(0)).action;
        // Only the sleep remains. The unknown action is dropped from the group, so the read
        // neither fails nor leaves an entry in its place, and the group holds one action.
        assertEquals(1, group.actions.size());
        assertEquals(250, ((SleepOverlayAction) group.actions.get(0)).timeInMs);
    }

    @Test
    public void containerWithStatesBecomesMultistateOverlayInStackCoordinates() throws Exception {
        // A pdf page with source doc.pdf#3, and one container overlay holding two images, a
        // verticalSwipe event with reverseDirection, and two states naming one image each;
        // defaultState picks the second state.
        ArticleDescriptor ad = readArticleXml("<portraitAssets><asset><content type=\"pdf\" source=\"doc.pdf#3\" width=\"768\" height=\"1024\"/></asset></portraitAssets>"
                + "<overlays><overlay id=\"c\" type=\"container\" defaultState=\"two\"><portraitBounds x=\"100\" y=\"200\" width=\"300\" height=\"300\"/>"
                + "<overlays><overlay id=\"i1\" type=\"image\"><portraitBounds x=\"0\" y=\"0\" width=\"50\" height=\"50\"/><portraitAsset source=\"img/one.png\" width=\"50\" height=\"50\"/></overlay>"
                + "<overlay id=\"i2\" type=\"image\"><portraitBounds x=\"10\" y=\"20\" width=\"50\" height=\"50\"/><portraitAsset source=\"http://example.com/two.png\" width=\"50\" height=\"50\"/></overlay></overlays>"
                + "<overlayEvents><event type=\"verticalSwipe\" handler=\"changeState\" reverseDirection=\"true\"/></overlayEvents>"
                + "<overlayStates><state id=\"one\"><overlay id=\"i1\"/></state><state id=\"two\"><overlay id=\"i2\"/></state></overlayStates>"
                + "</overlay></overlays>");

        Tile tile = ad.portraitTiles.get(0);
        // The part after # in the pdf source becomes the page index, so doc.pdf#3 gives 3, and the
        // Uri path is doc.pdf inside SAMPLE/a.
        assertEquals(3, ((PdfAsset) tile.content).pageIndex);
        assertEquals(inArticle("a", "doc.pdf").getPath(), tile.content.uri.getPath());
        MultiStateOverlay mso = (MultiStateOverlay) overlay(tile, "c");
        // Bounds are written as x, y, width and height and stored as a Rect of left, top, right
        // and bottom: 100, 200, 300, 300 gives Rect(100, 200, 400, 500).
        assertEquals(new Rect(100, 200, 400, 500), mso.portraitBounds);
        // A verticalSwipe event with reverseDirection true maps to VERTICAL_REVERSE.
        assertEquals(MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE, mso.swipeBehavior);
        assertEquals("two", mso.defaultState.id);
        ImageOverlay one = (ImageOverlay) mso.states.get("one").portraitChildren.get(0);
        assertEquals(inArticle("a", "img/one.png"), one.portraitAsset.uri);
        ImageOverlay two = (ImageOverlay) mso.states.get("two").portraitChildren.get(0);
        // The child keeps the bounds written on it: 10, 20, 50, 50 gives Rect(10, 20, 60, 70), not
        // shifted by the container's 100, 200.
        assertEquals(new Rect(10, 20, 60, 70), two.portraitBounds);
        // An absolute http source is kept as written instead of being resolved under the article
        // folder.
        assertEquals(Uri.parse("http://example.com/two.png"), two.portraitAsset.uri);
    }

    @Test
    public void horizontalStackLaysTilesAlongXAndMovesOverlaysToTheirRow() throws Exception {
        // Two 768x1024 portrait pages in a horizontal stack, plus one hyperlink whose y of 1100
        // lies past the first page's height of 1024, that is, in the second page's row.
        String xml = "<contentStack id=\"h\" targetDimensions=\"1024x768\" layout=\"horizontal\"><portraitAssets>"
                + "<asset><content type=\"raster\" source=\"1.png\" width=\"768\" height=\"1024\"/></asset>"
                + "<asset><content type=\"raster\" source=\"2.png\" width=\"768\" height=\"1024\"/></asset></portraitAssets>"
                + "<overlays><overlay id=\"l\" type=\"hyperlink\" uri=\"navto://x\"><portraitBounds x=\"10\" y=\"1100\" width=\"100\" height=\"50\"/></overlay></overlays></contentStack>";
        ArticleDescriptor ad = _reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), SAMPLE, false);

        // Tiles sit side by side along x, so the second one starts at 768, the first page's width,
        // and ends at 1536.
        assertEquals(new Rect(768, 0, 1536, 1024), ad.portraitTiles.get(1).bounds);
        assertTrue(ad.portraitTiles.get(0).overlays.isEmpty());
        // The link moves to the second tile. Its x gains the 768 offset and its y loses the 1024
        // row height, so 10, 1100 becomes 778, 76, and width 100 and height 50 give right 878 and
        // bottom 126.
        assertEquals(new Rect(778, 76, 878, 126), overlay(ad.portraitTiles.get(1), "l").portraitBounds);
    }

    @Test
    public void brokenFilesFailWithFolioReaderException() throws Exception {
        // Four broken articles: a stream cut off inside portraitAssets, a folio root where a
        // contentStack is expected, a contentStack without targetDimensions, and a slideshow whose
        // button defaultId names an asset that its portraitAssets do not list.
        String[] broken = {
                "<contentStack id=\"a\" targetDimensions=\"1024x768\"><portraitAssets>",
                "<folio id=\"f\"/>",
                "<contentStack id=\"a\"/>",
                "<contentStack id=\"a\" targetDimensions=\"1024x768\"><overlays><overlay id=\"s\" type=\"slideshow\">"
                        + "<portraitBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/><portraitLayout><displayBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"
                        + "<buttons><button targetId=\"nextSlide\" defaultId=\"missing\"><bounds x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></button></buttons></portraitLayout>"
                        + "<portraitAssets><asset id=\"s1\" source=\"s1.png\"/></portraitAssets></overlay></overlays></contentStack>",
        };
        for (String xml : broken) {
            // fail throws an AssertionError, not a FolioReaderException, so a read that succeeds
            // escapes the catch and fails the test with the offending XML in its message.
            try {
                _reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), SAMPLE, false);
                fail("read " + xml);
            } catch (FolioReaderException expected) {
            }
        }
        try {
            // A top-level Folio.xml cut off after contentStacks must fail the same way.
            _reader.readTopLevelFolioXml(new ByteArrayInputStream("<folio id=\"f\"><contentStacks>".getBytes("UTF-8")), Uri.fromFile(SAMPLE));
            fail("read a truncated top-level Folio.xml");
        } catch (FolioReaderException expected) {
        }
    }
}
