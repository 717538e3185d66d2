/*
 * Checks signing out of the library model against the server that AppRule runs, in two cases: a
 * plain sign-out after an update and a sign-in, and a sign-out asked for while an update is
 * running. The first test finishes each operation through SignInTest.finish. It then reads the
 * model's signed-in state, the entitlement service's token and the entitlement type of each folio.
 * The second test waits on the model until the user is signed out and no state-changing operation
 * remains.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.library.model.LibraryModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void signOutSignsTheUserOut() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        // The update runs first so that the folios "sample" and "sample-paid" exist in the model
        // before their entitlements are checked.
        LibraryUpdateTest.runUpdate(library);
        SignInTest.finish(library.signIn("reader@example.com", "secret"));
        assertTrue(library.isSignedIn());

        SignOut signOut = SignInTest.finish(library.signOut());

        // The throwable is the assertion message, so a failed sign-out shows its cause and not
        // only its state.
        assertEquals(String.valueOf(signOut.getThrowable()), OperationState.COMPLETED, signOut.getState());
        assertFalse(library.isSignedIn());
        assertNull(AppRule.get(EntitlementService.class).getToken());
        // The entitlements read again after signing out still grant the free folio only.
        assertEquals("free", library.getFolios().get("sample").getEntitlementType());
        assertEquals("", library.getFolios().get("sample-paid").getEntitlementType());
    }

    @Test
    public void signOutDuringALibraryUpdateCancelsTheUpdateThenSignsOut() throws Exception {
        final LibraryModel library = AppRule.get(LibraryModel.class);
        SignInTest.finish(library.signIn("reader@example.com", "secret"));

        LibraryUpdate update = library.update();
        // With an update as the current operation, signOut returns null instead of a SignOut, so
        // the test has no operation object to wait on and polls the model instead.
        assertNull(library.signOut());

        // Both conditions must hold within 20 seconds: the user is signed out and no
        // state-changing operation is left.
        AppRule.waitUntil("the chained sign-out", 20000, () -> !library.isSignedIn() && library.getCurrentStateChangingOperation() == null);
        assertEquals(OperationState.CANCELLED, update.getState());
    }
}
