/*
 * Checks sign-in through the library model against the test server: known credentials complete and
 * switch the library's signed-in property on, while a wrong password fails with
 * INVALID_CREDENTIALS. finish, shared with the other operation tests, waits until an operation is
 * done, whatever its end state, and returns it so callers can chain on it.
 */
package com.evlaria.vector.free01.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.vector.free01.AppRule;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * The operation's class name labels the wait, so a timeout names the operation that did not
     * finish.
     */
    static <T extends Operation<?>> T finish(T operation) throws Exception {
        AppRule.waitUntil(operation.getClass().getSimpleName(), 20000, operation::isDone);
        return operation;
    }

    @Test
    public void knownUserSignsInAndTheLibrarySeesIt() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);
        // A copy-on-write list, since the change handler may run on a thread other than the one
        // making the assertions.
        final List<Object> signedIn = new CopyOnWriteArrayList<>();
        // Records each new value of isSignedIn from each batch of changes, so the test can see
        // exactly one change to true.
        Signal.Handler<List<PropertyChange<LibraryModel>>> handler = changes -> {
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    signedIn.add(change.getNewValue());
                }
            }
        };
        // The local variable keeps the handler referenced for the whole test, since signals keep
        // their handlers weakly.
        library.getChangedSignal().add(handler);

        SignIn signIn = finish(library.signIn("reader@example.com", "secret"));

        assertEquals(String.valueOf(signIn.getThrowable()), OperationState.COMPLETED, signIn.getState());
        assertTrue(library.isSignedIn());
        assertEquals(Arrays.<Object>asList(true), signedIn);
    }

    @Test
    public void wrongPasswordFailsWithInvalidCredentials() throws Exception {
        LibraryModel library = AppRule.get(LibraryModel.class);

        SignIn signIn = finish(library.signIn("reader@example.com", "wrong"));

        assertEquals(OperationState.FAILED, signIn.getState());
        assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, ((ViewerException) signIn.getThrowable()).getErrorCode());
        assertFalse(library.isSignedIn());
    }
}
