/*
 * Checks receipt registration against an entitlement server that refuses receipts, for a single
 * folio and for a subscription. The receipt is built by hand as JSON with a product id, token and
 * order id, plus a signature. It goes either to a register operation for the paid folio or, inside
 * an OK purchase response, to the library's subscribe. Both have to end FAILED without granting
 * anything.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.PurchasingException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.purchasing.Receipt;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The entitlement server stands in for a licence server: it refuses every receipt. */
@RunWith(RobolectricTestRunner.class)
public class RegisterReceiptTest {

    @Rule
    public final AppRule app = new AppRule();

    /** A store receipt made up by the test; no store here hands one out. */
    private static Receipt receipt(String productId) throws Exception {
        // Only the product id changes between uses; the token, order id and signature stay fixed.
        return new Receipt("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\"}", "signature");
    }

    @Test
    public void refusedFolioReceiptFailsWithInvalidPurchaseAndLeavesTheFolioNotEntitled() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        LibraryUpdateTest.runUpdate(library);
        Folio paid = library.getFolios().get("sample-paid");

        // The receipt carries the folio's own product id as the library update delivered it.
        RegisterReceipt register = AppRule.get(OperationFactory.class).createRegisterReceipt(paid, receipt(paid.getProductId()));
        register.start(AppRule.get(BackgroundExecutor.class));
        SignInTest.finish(register);

        assertEquals(OperationState.FAILED, register.getState());
        // The refusal surfaces as INVALID_PURCHASE on the ViewerException the operation failed
        // with.
        assertEquals(ViewerExceptionCode.INVALID_PURCHASE, ((ViewerException) register.getThrowable()).getErrorCode());
        assertEquals("", paid.getEntitlementType());
    }

    @Test
    public void refusedSubscriptionReceiptFailsTheSubscribeWithItsAlertAndAddsNoSubscription() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        // A purchase response marked OK with the hand-made receipt, as if the purchase had gone
        // through, so only the server's refusal is left to fail the subscribe.
        PurchasingService.PurchaseResponse response = new PurchasingService.PurchaseResponse();
        response.response = PurchasingService.Response.OK;
        response.receipt = receipt("com.evlaria.vector.free01.subscription.monthly");

        Subscribe subscribe = SignInTest.finish(library.subscribe("com.evlaria.vector.free01.subscription.monthly", response));

        assertEquals(OperationState.FAILED, subscribe.getState());
        assertTrue(String.valueOf(subscribe.getThrowable()), subscribe.getThrowable() instanceof PurchasingException);
        // The alert id is checked as a literal resource number.
        assertEquals(2131296341, ((PurchasingException) subscribe.getThrowable()).getAlertMessageId());
        // No subscription is recorded after the refused receipt.
        assertTrue(library.getSubscriptions().isEmpty());
    }
}
