/*
 * Calls EntitlementService from the app's graph against the stub server, covering the device
 * ticket, the entitlement list with and without a product filter, and a sign-in queued with
 * queueAuthenticate that the next getTicket replays. The comments in the tests give the request
 * each call makes.
 */
package com.evlaria.vector.free01.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitlementRequestsTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void deviceTicketAndEntitlementsComeFromTheEntitlementOrigin() throws Exception {
        EntitlementService entitlement = AppRule.get(EntitlementService.class);

        // GET <EntitlementOrigin>/ticket registers the device.
        String ticket = entitlement.getTicket();
        assertTrue(ticket, ticket.startsWith("ticket-"));

        // POST <EntitlementOrigin>/accounts/<AccountId> lists the free folio only.
        List<Entitlement> all = entitlement.getEntitlements();
        assertEquals(1, all.size());
        assertEquals("com.evlaria.vector.free01.sample", all.get(0).productId);
        // Filtering on the paid product gives an empty list, as that folio is not entitled.
        assertTrue(entitlement.getEntitlements(Arrays.asList("com.evlaria.vector.free01.sample-paid")).isEmpty());
        // A second call returns the same ticket, so the device is not registered again.
        assertEquals(ticket, entitlement.getTicket());
    }

    @Test
    public void aSignInQueuedByAnUpgradeIsReplayedWithTheNextTicket() throws Exception {
        EntitlementService entitlement = AppRule.get(EntitlementService.class);
        assertTrue(entitlement.authenticate("reader@example.com", "secret", null));

        // Queued after a successful sign-in; the getTicket call that follows replays it.
        entitlement.queueAuthenticate();
        String ticket = entitlement.getTicket();
        assertTrue(ticket, ticket.startsWith("ticket-"));
        // The replayed sign-in leaves the service authenticated.
        assertTrue(entitlement.isAuthenticated());
    }
}
