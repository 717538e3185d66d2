/*
 * Checks that a library update from the AppRule server applies the server's descriptor of "sample"
 * to a folio already stored at version 0. It also checks that the folio's changed signal reports
 * each property with its old value, new value and changed object. The handler keeps the latest
 * change for each property name. The test waits up to 10 seconds for the update to finish before
 * reading the map.
 */
package com.evlaria.vector.free01.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.LibraryUpdate;
import com.evlaria.vector.free01.signal.Signal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioUpdateWithTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void folioUpdatedFromTheServersNewerDescriptorDispatchesItsChanges() throws Exception {
        // A stored copy of the stub server's free folio "sample" at an older version.
        final Folio folio = AppRule.get(FolioFactory.class).createFolio(FolioStorageTest.twoArticles("sample", 0, "Old"));
        // The folio is persisted before the update, which then changes this same object, as the
        // assertSame on the changed object checks.
        folio.persist();
        // Keyed by property name, so a later report of one property replaces the earlier one.
        final Map<String, PropertyChange<Folio>> changes = new HashMap<String, PropertyChange<Folio>>();
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> list) {
                for (PropertyChange<Folio> change : list) {
                    changes.put(change.getPropertyName(), change);
                }
            }
        };
        folio.getChangedSignal().add(handler);

        final LibraryUpdate update = AppRule.get(LibraryModel.class).update();
        AppRule.waitUntil("the library update", 10000, () -> update.isDone());

        // The title goes from "Old" to "Sample" and the server version from 0 to 1. For productId
        // only the new value is checked; the old one is "product.sample" from twoArticles.
        assertEquals("Old", changes.get("magazineTitle").getOldValue());
        assertEquals("Sample", changes.get("magazineTitle").getNewValue());
        assertEquals(0, changes.get("currentServerVersion").getOldValue());
        assertEquals(1, changes.get("currentServerVersion").getNewValue());
        assertEquals("com.evlaria.vector.free01.sample", changes.get("productId").getNewValue());
        assertSame(folio, changes.get("currentServerVersion").getChangedObject());
        assertEquals("Sample", folio.getMagazineTitle());
    }
}
