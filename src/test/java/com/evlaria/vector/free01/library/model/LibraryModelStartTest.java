/*
 * Checks that the library model, when first obtained after two folios were persisted, loads them
 * from storage with their titles and articles. The folios are created and persisted through the
 * folio factory before the model is requested, so this order of steps is what the test rests on.
 */
package com.evlaria.vector.free01.library.model;

import static org.junit.Assert.assertEquals;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.FolioStorageTest;
import com.evlaria.vector.free01.persistence.ModelObjectCache;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryModelStartTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void modelFindsTheStoredFoliosWhenItStarts() throws Exception {
        FolioFactory factory = AppRule.get(FolioFactory.class);
        factory.createFolio(FolioStorageTest.twoArticles("stored1", 1, "First")).persist();
        factory.createFolio(FolioStorageTest.twoArticles("stored2", 1, "Second")).persist();
        // Clearing the cache drops the in-memory copies, so the model has to read the folios back
        // from storage instead of reusing the objects just created.
        AppRule.get(ModelObjectCache.class).clearAll();

        // The application's library model, first used after the folios were stored, as on a new start.
        LibraryModel model = AppRule.get(LibraryModel.class);

        assertEquals(new HashSet<String>(Arrays.asList("stored1", "stored2")), model.getFolios().keySet());
        assertEquals("Second", model.getFolios().get("stored2").getMagazineTitle());
        assertEquals(2, model.getFolios().get("stored2").getArticles().size());
    }
}
