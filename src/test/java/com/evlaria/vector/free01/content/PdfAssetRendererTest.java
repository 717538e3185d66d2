/*
 * Reads the sample folio's top-level Folio.xml, then the second article's own Folio.xml, to get
 * its first portrait tile as a PdfAsset, and renders it through the renderer that RendererFactory
 * picks for that asset. The render helper gives each renderer an in-view tile priority, waits up
 * to ten seconds on its async result and unloads the renderer whether or not the render succeeded.
 * A page number past the end of the PDF is expected to come back as an ExecutionException that
 * wraps the renderer's IllegalStateException.
 */
package com.evlaria.vector.free01.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.image.RefCountedPdfBitmap;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfAssetRendererTest {

    /**
     * Made absolute so that Uri.fromFile builds a full file URI for the folio root, whatever
     * directory the tests run from.
     */
    private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();

    private static RefCountedBitmap render(Article article, PdfAsset page) throws Exception {
        AbstractRenderer renderer = AppRule.get(RendererFactory.class).rendererForAsset(article, page);
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT, IContentLifecycle.LifecycleState.IN_VIEW, 0));
        try {
            // get with a timeout throws TimeoutException after ten seconds and ExecutionException
            // if the render itself failed, so a hung render fails the test instead of blocking it.
            return renderer.renderAsync(null).get(10, TimeUnit.SECONDS);
        } finally {
            // In the finally block so that a failed or timed-out render still releases the
            // renderer before the next render call.
            renderer.unload();
        }
    }

    @Test
    public void samplePdfPageOneRendersAtItsSizeAndPageFiveFails() throws Exception {
        FolioXmlReader reader = AppRule.get(FolioXmlReader.class);
        Folio folio = reader.readTopLevelFolioXml(new FileInputStream(new File(SAMPLE, "Folio.xml")), Uri.fromFile(SAMPLE));
        // Index 1 is the folio's second article, the one whose first tile is PDF content.
        Article article = folio.getArticles().get(1);
        File root = article.getRoot();
        // The cast throws ClassCastException if the article's first portrait tile is anything but
        // a PdfAsset.
        PdfAsset page = (PdfAsset) reader.readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, false).portraitTiles.get(0).content;

        RefCountedBitmap bitmap = render(article, page);
        assertEquals(768, bitmap.getBitmap().getWidth());
        assertEquals(1024, bitmap.getBitmap().getHeight());
        // The crop box covers the whole 768 by 1024 bitmap, so the page is rendered without a
        // margin.
        assertEquals(new Rect(0, 0, 768, 1024), ((RefCountedPdfBitmap) bitmap).getCropBox());

        try {
            // The same file and size, with page 5 given both as a URI fragment and as the page
            // number; the sample PDF has only one page.
            render(article, new PdfAsset(Uri.parse(page.uri + "#5"), 5, page.size));
            fail("rendered page 5 of a one-page PDF");
        } catch (ExecutionException e) {
            // The renderer's failure reaches the caller only as the cause of the future's
            // ExecutionException.
            assertTrue(e.getCause() instanceof IllegalStateException);
            assertEquals("getPageBitmap failed", e.getCause().getMessage());
        }
    }
}
