/*
 * Checks that buying a paid folio in this test setup fails with a purchasing error and leaves the
 * folio without entitlement and still purchasable. The library is filled by starting the library
 * screen, and the test waits both for the paid folio to appear and for no operation to hold the
 * library before it starts the purchase.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void purchaseOfAPaidFolioEndsUnpaidAndLeavesItNotEntitled() throws Exception {
        // The library screen starts the library update when it resumes.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel library = AppRule.get(LibraryModel.class);
        AppRule.waitUntil("the library update", 20000,
                () -> library.getFolios().containsKey("sample-paid") && library.getCurrentStateChangingOperation() == null);
        Folio paid = library.getFolios().get("sample-paid");
        assertTrue(paid.canPurchase());

        // The purchase takes the activity as well as the folio; it is started directly, and
        // SignInTest.finish waits only until it is done, whatever its end state.
        FolioPurchase purchase = AppRule.get(OperationFactory.class).createFolioPurchase(paid, activity);
        purchase.start(AppRule.get(BackgroundExecutor.class));
        SignInTest.finish(purchase);

        assertEquals(OperationState.FAILED, purchase.getState());
        assertTrue(String.valueOf(purchase.getThrowable()), purchase.getThrowable() instanceof PurchasingException);
        // An empty entitlement type is what the folio reports after the failed purchase.
        assertEquals("", paid.getEntitlementType());
        assertTrue(paid.canPurchase());
    }
}
