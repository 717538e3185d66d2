/*
 * Checks that a folio's cover preview is fetched once into the image cache and then served from
 * it: after a first load writes a non-empty file, the server is stopped and a second load still
 * has to complete with the same path.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadPreviewTest {

    @Rule
    public final AppRule app = new AppRule();

    private static LoadPreview load(Folio folio) throws Exception {
        // Same folio, orientation and 200 by 150 size on every call, so both loads are expected to
        // resolve to the same cached file.
        LoadPreview load = AppRule.get(OperationFactory.class).createLoadPreview(null, folio, Orientation.LANDSCAPE, 200, 150);
        load.start(AppRule.get(BackgroundExecutor.class));
        SignInTest.finish(load);
        assertEquals(String.valueOf(load.getThrowable()), OperationState.COMPLETED, load.getState());
        return load;
    }

    @Test
    public void coverIsFetchedOnceIntoTheImageCacheAndThenServedFromIt() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        LibraryUpdateTest.runUpdate(library);
        Folio folio = library.getFolios().get("sample-paid");

        String path = load(folio).getPreviewImagePath();
        assertTrue(path, new File(path).length() > 0);

        app.server().stop();
        assertEquals(path, load(folio).getPreviewImagePath());
    }
}
