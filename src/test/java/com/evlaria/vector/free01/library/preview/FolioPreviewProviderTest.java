/*
 * Checks the folio preview provider and its disk cache. One test loads a cover through the
 * provider from the server and waits until the disk cache holds it. It then stops the server and
 * loads the cover again, so only the disk can answer. The other test writes a bitmap straight into
 * the disk cache under two preview versions of one folio id and checks that only the current
 * version is found. Each test empties the disk cache with trimCache over an empty folio list, and
 * the class runs with ReusingBitmapFactory as a Robolectric shadow.
 */
package com.evlaria.vector.free01.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.image.ReusingBitmapFactory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.LibraryUpdateTest;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReusingBitmapFactory.class)
public class FolioPreviewProviderTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Builds a request future for the descriptor, using the next IN_VIEW priority from a new
     * generator. It submits the future and blocks for at most 20 seconds for the bitmap.
     */
    private static RefCountedBitmap load(FolioPreviewProvider provider, PreviewDescriptor descriptor) throws Exception {
        FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
        provider.submit(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void coverComesBackAsABitmapAndIsFoundOnDiskTheSecondTime() throws Exception {
        final PreviewCache disk = AppRule.get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
        // The database outlives Robolectric's application; start from an empty cache.
        disk.trimCache(new ArrayList<Folio>());
        LibraryModel library = AppRule.get(LibraryModel.class);
        LibraryUpdateTest.runUpdate(library);
        Folio folio = library.getFolios().get("sample");
        FolioPreviewProvider provider = AppRule.get(FolioPreviewProvider.class);
        // The cached portrait width and the disk folio list are set to match this descriptor, a
        // portrait 120 wide of the same folio, so this is a preview the provider writes to disk.
        provider.setPortraitWidthToCache(120);
        provider.setFoliosToCacheOnDisk(new ArrayList<>(Arrays.asList(folio)));
        final PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, 120);

        RefCountedBitmap remote = load(provider, descriptor);
        assertNotNull(remote);
        // The bitmap from the server comes back at the requested width of 120.
        assertEquals(120, remote.getBitmap().getWidth());
        // The disk write can complete after the load has returned, so the test polls for up to 20
        // seconds before it stops the server.
        AppRule.waitUntil("the preview on disk", 20000, () -> disk.isCached(descriptor));

        // With the server gone, only the disk can answer.
        app.server().stop();
        RefCountedBitmap cached = load(provider, descriptor);
        assertNotNull(cached);
        // The copy read from disk is checked by height, against the height held in the
        // descriptor's dimensions.
        assertEquals(descriptor.dimensions.height, cached.getBitmap().getHeight());
    }

    /**
     * Builds a folio that has only an id, a portrait preview version and a 1024x768 target
     * dimension, plus a portrait descriptor 60 wide for it. Two calls with one id and different
     * versions give descriptors for the same folio id at two versions.
     */
    private static PreviewDescriptor portrait(String folioId, int previewVersion) {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = folioId;
        fd.portraitPreviewVersion = previewVersion;
        fd.targetDimensions = TargetDimension.fromString("1024x768");
        return new PreviewDescriptor(AppRule.get(FolioFactory.class).createFolio(fd), Orientation.PORTRAIT, 60);
    }

    @Test
    public void diskCacheFindsAPreviewOnlyAtTheFoliosCurrentVersion() throws Exception {
        PreviewCache disk = AppRule.get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
        disk.trimCache(new ArrayList<Folio>());
        PreviewDescriptor first = portrait("versioned", 1);
        PreviewDescriptor second = portrait("versioned", 2);
        // A 60x80 ARGB bitmap that the app's pool counts; the same bitmap is cached under both
        // versions.
        RefCountedBitmap bitmap = AppRule.get(BitmapPool.class).refCountBitmap(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), null);

        assertTrue(disk.cachePreview(bitmap, first));
        assertTrue(disk.isCached(first));
        // While only version 1 is stored, version 2 is not found, and getPreview gives null rather
        // than the older bitmap.
        assertFalse(disk.isCached(second));
        assertNull(disk.getPreview(second));

        assertTrue(disk.cachePreview(bitmap, second));
        assertTrue(disk.isCached(second));
        // Once version 2 is stored, version 1 is no longer found.
        assertFalse(disk.isCached(first));
        // The bitmap read back keeps the stored height of 80.
        assertEquals(80, disk.getPreview(second).getBitmap().getHeight());
    }
}
