/*
 * Checks the order in which the app's raster renderers run queued renders by load priority. Each
 * render's callback adds its name, or the name plus " failed", to a synchronized list. The test
 * holds the BitmapPool's monitor while queuing, so the first render cannot finish. It then waits
 * until four results have arrived and compares their order.
 */
package com.evlaria.vector.free01.utils.concurrent;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.content.AbstractRenderer;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle.LifecycleState;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.google.common.util.concurrent.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrioritizedTaskSchedulerTest {

    /**
     * Synchronized because callbacks add to the list from render threads while the test thread
     * reads it.
     */
    private final List<String> _done = Collections.synchronizedList(new ArrayList<String>());

    /** Asks a raster renderer of the app (one render at a time) for the sample page. */
    private AbstractRenderer render(final String name, LifecycleState state) {
        // Each call makes a new renderer for the same page.png, a 768x1024 raster asset.
        AbstractRenderer renderer = AppRule.get(RendererFactory.class).rendererForAsset(null,
                new RasterAsset(Uri.fromFile(new File("stubs/folios/sample/art_raster/StackAssets/page.png").getAbsoluteFile()), new Dimension(768, 1024)));
        renderer.setLoadPriority(priority(state));
        renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                _done.add(name);
            }

            @Override
            public void onFailure(Throwable t) {
                _done.add(name + " failed");
            }
        });
        return renderer;
    }

    private static LoadPriority priority(LifecycleState state) {
        // The priorities differ only in lifecycle state; the content type and the last value stay
        // fixed.
        return new LoadPriority(LoadPriority.ContentType.TILE_VIEWPORT, state, 0);
    }

    @Test
    public void queuedRendersRunByPriorityAndMoveWhenReprioritized() throws Exception {
        // The first render takes the only slot and waits on the pool until the others are queued.
        synchronized (AppRule.get(BitmapPool.class)) {
            render("first", LifecycleState.FAR);
            render("far", LifecycleState.FAR);
            AbstractRenderer near = render("near", LifecycleState.NEAR);
            render("inView", LifecycleState.IN_VIEW);
            // near is moved to EXIT_FAR while still queued, which places it after far.
            near.setLoadPriority(priority(LifecycleState.EXIT_FAR));
        }
        // Four results, successes or failures, end the wait; a " failed" entry would break the
        // order assertion.
        AppRule.waitUntil("the renders", 10000, () -> _done.size() == 4);

        // first ran before the others were queued; then IN_VIEW runs ahead of FAR, and near, moved
        // to EXIT_FAR, runs last.
        assertEquals(Arrays.asList("first", "inView", "far", "near"), _done);
    }
}
