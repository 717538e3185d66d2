/*
 * Downloads the sample folio to completion, runs an archive operation on it until it completes,
 * and then expects the folio to be back in its not-downloaded state, using the shared helpers of
 * FolioDownloadTest.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioArchiveTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void archiveRemovesTheContentOfAnInstalledFolio() throws Exception {
        Folio folio = FolioDownloadTest.downloadSample();

        FolioDownloadTest.run(AppRule.get(OperationFactory.class).createFolioArchive(folio), OperationState.COMPLETED);

        FolioDownloadTest.assertNotDownloaded(folio);
    }
}
