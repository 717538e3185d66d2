/*
 * Checks that a downloaded folio moves to a newly published server version: after the server
 * publishes version 2 and a library update runs, the folio can update, and an update operation
 * installs version 2 with every article unpacked again.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioUpdateTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void updateInstallsTheNewServerVersion() throws Exception {
        Folio folio = FolioDownloadTest.downloadSample();
        app.server().publishNewVersion("sample");
        // The library update is what brings the new server version into the folio; the download
        // alone left it at version 1.
        FolioDownloadTest.run(AppRule.get(LibraryModel.class).update(), OperationState.COMPLETED);
        assertEquals(2, folio.getCurrentServerVersion());
        assertTrue(folio.canUpdate());

        FolioDownloadTest.run(AppRule.get(OperationFactory.class).createFolioUpdate(folio), OperationState.COMPLETED);

        assertEquals(2, folio.getInstalledVersion());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        FolioDownloadTest.assertUnpacked(folio);
    }
}
