/*
 * Checks how decoded page bitmaps are pooled. Images are decoded through the app's raster
 * renderer, and the RefCountedBitmap that comes back is retained and released. The tests show when
 * its pixels return to BitmapFactory's pool and go to the next decode of the same size. They also
 * show when the pixels are recycled instead, as for sampled decodes or after the pool is
 * discarded.
 */
package com.evlaria.vector.free01.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.content.AbstractRenderer;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.RasterAsset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReusingBitmapFactory.class)
public class BitmapFactoryTest {

    static final File PAGE = new File("stubs/folios/sample/art_raster/StackAssets/page.png").getAbsoluteFile();

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** Decodes an image file as a page tile is drawn: through a raster renderer of the app. */
    static RefCountedBitmap render(File image) throws Exception {
        // Gets the app's renderer for a 768x1024 raster asset on the file, gives it an in-view
        // viewport-tile load priority, and waits up to 10 s for the asynchronous decode.
        AbstractRenderer renderer = AppRule.get(RendererFactory.class).rendererForAsset(null, new RasterAsset(Uri.fromFile(image), new Dimension(768, 1024)));
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT, IContentLifecycle.LifecycleState.IN_VIEW, 0));
        return renderer.renderAsync(null).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void decodesGoIntoPooledBitmapsThatReturnOnTheLastRelease() throws Exception {
        RefCountedBitmap first = render(PAGE);
        Bitmap pixels = first.getBitmap();
        assertEquals(768, pixels.getWidth());
        assertEquals(1024, pixels.getHeight());

        // A retain followed by a release leaves the count where it was, so the bitmap is still
        // held once.
        first.retain();
        first.release();
        // Still held once: the next decode of that size gets a bitmap of its own.
        RefCountedBitmap second = render(PAGE);
        assertNotSame(pixels, second.getBitmap());

        // This last release frees the bitmap. It is pooled rather than recycled, and the next
        // decode of the same size gets exactly that bitmap.
        first.release();
        assertFalse(pixels.isRecycled());
        assertSame(pixels, render(PAGE).getBitmap());
    }

    @Test
    public void sampledDecodesAndBitmapsOfADiscardedPoolAreRecycledWhenReleased() throws Exception {
        // Wider than MAX_BITMAP_SIZE (2048 on this screen): decoded at a sample size of 4.
        File wide = tmp.newFile("wide.png");
        ImageIO.write(new BufferedImage(4100, 8, BufferedImage.TYPE_INT_RGB), "png", wide);
        RefCountedBitmap sampled = render(wide);
        // 4100 / 4 = 1025, the width asserted here.
        assertEquals(1025, sampled.getBitmap().getWidth());
        sampled.release();
        assertTrue(sampled.getBitmap().isRecycled());

        RefCountedBitmap page = render(PAGE);
        // releaseResources(true) discards the pool, so a bitmap released afterwards is recycled
        // instead of pooled.
        AppRule.get(BitmapFactory.class).releaseResources(true);
        page.release();
        assertTrue(page.getBitmap().isRecycled());
    }
}
