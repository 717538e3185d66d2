/*
 * Checks the library update against the test server. A first update fills the library with two
 * folios and a second one, on a 304, keeps them; folio info in a dropped rendition removes a
 * folio; an unreachable server fails the update, keeping stored folios, or shows an alert when the
 * library is empty. runUpdate is shared with other tests.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.DistributionException;
import com.evlaria.vector.free01.model.Folio;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Unlike FolioDownloadTest.run, waits only for isDone and not for the manager to let the
     * operation go.
     */
    public static void runUpdate(LibraryModel library) throws Exception {
        final LibraryUpdate update = library.update();
        AppRule.waitUntil("the library update", 20000, update::isDone);
        assertEquals(String.valueOf(update.getThrowable()), OperationState.COMPLETED, update.getState());
    }

    @Test
    public void updateFillsTheLibraryAndASecondUpdateKeepsItOn304() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        runUpdate(library);

        assertEquals(new HashSet<>(Arrays.asList("sample", "sample-paid")), library.getFolios().keySet());
        Folio paid = library.getFolios().get("sample-paid");
        assertEquals("com.evlaria.vector.free01.sample-paid", paid.getProductId());
        // The last-modified date stored by the first update, used below to ask the server directly
        // whether anything changed.
        String lastModified = library.getServerLastModifiedDate();
        assertNotNull(lastModified);

        runUpdate(library);

        // Queries the distribution service directly with the stored date; a 304 shows the server
        // had nothing newer, so the second update ran on a not-modified reply.
        assertEquals(304, AppRule.get(DistributionService.class).getFolios(lastModified, null).responseCode);
        assertEquals(new HashSet<>(Arrays.asList("sample", "sample-paid")), library.getFolios().keySet());
        assertEquals(lastModified, library.getServerLastModifiedDate());
        assertTrue(library.getFolios().get("sample").canDownload());
        assertTrue(paid.canPurchase());
    }

    @Test
    public void folioInfoInARenditionTheDeviceNoLongerSupportsRemovesTheStoredFolio() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        runUpdate(library);
        // Dropping 1024 by 768 from the supported renditions leaves the device without the
        // rendition the sample's folio info is expected to come in.
        AppRule.get(SettingsService.class).getSupportedRenditions().remove(new TargetDimension(1024, 768));

        // Fetches folio info for the sample's product id; once it completes, only sample-paid is
        // expected to remain.
        FolioDownloadTest.run(AppRule.get(OperationFactory.class).createGetFolioInfo("info", "com.evlaria.vector.free01.sample", library), OperationState.COMPLETED);
        assertEquals(new HashSet<>(Arrays.asList("sample-paid")), library.getFolios().keySet());
    }

    @Test
    public void unreachableServerFailsTheUpdateWithTheCodesErrorAndKeepsTheFolios() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        runUpdate(library);
        // The server is stopped only after a successful update, so there are stored folios for the
        // failed update to keep.
        app.server().stop();

        LibraryUpdate update = library.update();
        // Waits here directly, since runUpdate would assert COMPLETED.
        AppRule.waitUntil("the library update", 20000, update::isDone);

        assertEquals(OperationState.FAILED, update.getState());
        // An unreachable server surfaces as UNKNOWN_ERROR on the DistributionException.
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, ((DistributionException) update.getThrowable()).getErrorCode());
        assertEquals(new HashSet<>(Arrays.asList("sample", "sample-paid")), library.getFolios().keySet());
    }

    @Test
    public void unreachableServerOnAnEmptyLibraryShowsTheCodesAlert() throws Exception {
        // Stopped before the screen is built, so the update that screen starts fails with nothing
        // stored.
        app.server().stop();
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        // Polls the shown dialogs until a visible AlertDialog carries the distribution error
        // message; the message goes through String.valueOf because getMessage returns a
        // CharSequence.
        AppRule.waitUntil("the error alert", 20000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && activity.getString(R.string.distribution_error_message)
                        .equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
        // The failed update leaves the library empty.
        assertTrue(AppRule.get(LibraryModel.class).getFolios().isEmpty());
    }
}
