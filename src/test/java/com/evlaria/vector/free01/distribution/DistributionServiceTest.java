/*
 * Calls DistributionService from the app's graph against the stub server, covering entitlement
 * checks and download-complete nonces for the free and paid sample folios, lookup of a single
 * product, and the fulfillment sign-in with its authentication-changed signal. The entitlement
 * test first runs a library update so the library model holds both folios by id. The sign-in test
 * records each value the signal dispatches and checks the sequence after a rejected, an accepted
 * and a signed-out attempt.
 */
package com.evlaria.vector.free01.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.entitlement.exceptions.EntitlementException;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.LibraryUpdateTest;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest {

    @Rule
    public final AppRule app = new AppRule();

    private DistributionService _distribution;

    @Before
    public void setUp() throws Exception {
        _distribution = AppRule.get(DistributionService.class);
    }

    @Test
    public void onlyAFreeFolioIsGrantedAndItsNonceIsAcceptedOnce() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        // Fills the library model so its folios can be looked up by id below.
        LibraryUpdateTest.runUpdate(library);
        Folio free = library.getFolios().get("sample");
        Folio paid = library.getFolios().get("sample-paid");

        EntitlementVerificationResponse granted = _distribution.verifyEntitlement(free);
        assertNotNull(granted);
        assertEquals("sample", granted.folioDescriptor.id);
        // downloadSize is boxed; the cast makes both sides long for the compare.
        assertEquals(free.getDownloadSize(), (long) granted.folioDescriptor.downloadSize);
        // The paid folio gets no grant, so the method returns null instead of a response.
        assertNull(_distribution.verifyEntitlement(paid));

        // An unknown nonce is refused, the issued one is accepted once, and the same one is
        // refused on a second use.
        assertFalse(_distribution.sendDownloadComplete(free, "not-a-nonce"));
        assertTrue(_distribution.sendDownloadComplete(free, granted.downloadCompleteNonce));
        assertFalse(_distribution.sendDownloadComplete(free, granted.downloadCompleteNonce));
    }

    @Test
    public void getFolioAsksForOneProductAndAnUnknownOneGetsAnEmptyList() throws Exception {
        // Products are asked for by a package-prefixed id; the reply carries the bare folio id.
        DistributionService.GetFoliosResponse one = _distribution.getFolio("com.evlaria.vector.free01.sample-paid");
        assertEquals(1, one.descriptors.size());
        assertEquals("sample-paid", one.descriptors.get(0).id);
        // Compared with Boolean.FALSE, so a missing isFree value (null) also fails the test.
        assertEquals(Boolean.FALSE, one.descriptors.get(0).isFree);
        assertTrue(_distribution.getFolio("com.evlaria.vector.free01.none").descriptors.isEmpty());
    }

    @Test
    public void fulfillmentSignInChecksTheCredentialsAndSignalsTheChange() throws Exception {
        final List<Boolean> changes = new CopyOnWriteArrayList<>();
        Signal.Handler<Boolean> handler = changes::add;
        _distribution.getAuthenticationChangedSignal().add(handler);

        try {
            _distribution.authenticate("reader@example.com", "wrong", null);
            throw new AssertionError("a wrong password signed in");
        } catch (EntitlementException e) {
            assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
        }
        // The rejected attempt leaves the service signed out.
        assertFalse(_distribution.isAuthenticated());

        assertTrue(_distribution.authenticate("reader@example.com", "secret", null));
        _distribution.logout();

        assertFalse(_distribution.isAuthenticated());
        // Only two changes: the rejected attempt dispatches nothing, the sign-in dispatches true
        // and the logout false.
        assertEquals(java.util.Arrays.asList(true, false), changes);
    }
}
