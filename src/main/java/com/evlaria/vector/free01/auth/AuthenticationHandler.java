package com.evlaria.vector.free01.auth;

import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;

import android.app.Activity;

import java.util.List;

/**
 * Handling class for authentication state flow.
 */
public class AuthenticationHandler {
    /**
     * Bound to one fragment for its lifetime; the fragment builds a new handler each time its
     * dialog is created.
     */
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;
    private final ISignInHandler _signInHandler;
    
    /**
     * The generic change handler attached to the LibraryModel changedSignal.
     * It looks for the need to add a more specific change handler.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        // Sign-in may begin after attach, so this waits for the model to report a new
        // state-changing operation and then hooks that SignIn's done signal.
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> payload) {
            for (PropertyChange<LibraryModel> change : payload) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation operation = _libraryModel.getCurrentStateChangingOperation();
                    // addOnce drops the done handler after one dispatch, so each result is handled
                    // once.
                    if (operation instanceof SignIn) {
                        ((SignIn) operation).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };
    
    /** The handler for knowing when the SignIn workDoneSignal has dispatched. */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> payload) {
            // The throwable is read on the dispatching thread and captured for the UI-thread
            // runnable.
            final Throwable throwable = payload.getThrowable();
            // Views are touched only on the UI thread; getActivity() is null if the fragment has
            // been detached.
            final Activity activity = _authFragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };
    
    /**
     * Only constructed using AuthenticationHandlerFactory factory methods.
     */
    protected AuthenticationHandler(AuthenticationFragment fragment, LibraryModel libraryModel,
            ISignInHandler iSignInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Only the fragment is checked; the model and sign-in handler are stored as given.
        if (fragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        this._authFragment = fragment;
        this._libraryModel = libraryModel;
        this._signInHandler = iSignInHandler;
    }
    
    /**
     * Validates login credentials and attempts to authenticate the user with
     * entered credentials.
     */
    public void handleAuthentication() {
        // clear errors
        this._authFragment.clearError();
        // check network
        if (this._authFragment.validateNetwork() && this._authFragment.validateAuthIdInput()) {
            // The checks run in order: network, then ID, then password. Each later one runs only
            // if the earlier ones pass.
            if (this._authFragment.validatePasswordInput()) {
                this._authFragment.showProgressDialog();
                // Listening starts before signIn is called, so an operation change raised during
                // signIn is not missed.
                attach();
                this._signInHandler.signIn(this._authFragment.getAuthId(), this._authFragment.getPassword());
            }
        }
    }
    
    /**
     * Called when a sign-in starts, and on resume while a SignIn is still running.
     */
    public void attach() {
        this._libraryModel.getChangedSignal().add(this._changeHandler);
        Operation currentSCO = this._libraryModel.getCurrentStateChangingOperation();
        if (currentSCO instanceof SignIn) {
            ((SignIn) currentSCO).getWorkDoneSignal().addOnce(this._signInDoneHandler);
        }
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }
    
    /**
     * Reached from pause, dialog cleanup and after a result, so it may run when nothing is
     * attached.
     */
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        
        this._libraryModel.getChangedSignal().remove(this._changeHandler);
        
        Operation currentSCO = this._libraryModel.getCurrentStateChangingOperation();
        if (currentSCO instanceof SignIn) {
            SignIn signIn = (SignIn) currentSCO;
            // Also stop listening for the current sign-in to finish.
            signIn.getWorkDoneSignal().remove(this._signInDoneHandler);
        }
    }
    
    public void respondToAuthentication(Throwable throwable) {
        // The progress dialog closes first. On success the sign-in dialog closes too; otherwise an
        // error is shown, and a null throwable counts as unexpected.
        this._authFragment.dismissDialog();
        if (this._libraryModel.isSignedIn()) {
            this._authFragment.dismiss();
        } else {
            // We've got a problem.
            if ((throwable instanceof ViewerException) && ((ViewerException) throwable).temporary) {
                // Something went wrong, but it could be worked around if
                // the user tries again.
                this._authFragment.showTransientError(this._authFragment.getResources().getString(
                        R.string.auth_failed_message));
            } else {
                // Something went wrong, and we believe the user needs to
                // fix the issue before trying to authenticate again.
                this._authFragment.showTransientError(this._authFragment.getResources().getString(
                        R.string.auth_unexpected_failure_message));
            }
        }
        /*
         * If we dismissed the dialog, we should ensure that the handler has
         * detached itself from the LibraryModel.
         */
        this.detach();
    }
}
