package com.evlaria.vector.free01.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationState;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment {
    
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    
    @Inject
    LibraryModel _libraryModel;
    
    @Inject
    NetworkUtils _networkUtils;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    
    /** The view for this dialog. */
    private View _view = null;
    
    /** A mapping of EditTexts onto their associated TextWatchers. */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    
    /**
     * Tracks whether AuthProgressDialog was showing or not, so we can
     * re-establish state after a configuration change.
     */
    private boolean progressDialogShowing = false;
    
    /** The handler for authentication tasks. */
    private AuthenticationHandler _handler = null;
    
    /** Handles a tap/click to the forgot password link/text. */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL is read again at click time; connectWebLink shows this link only when the
            // same setting parsed with a scheme.
            Uri forgottenPasswordURL = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
            _externalIntentHandler.handleUriWithAnalytics(forgottenPasswordURL, null, OverlayType.APPLICATION);
        }
    };
    
    /** Handles a tap/click to the create an account link/text. */
    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri createAccountURL = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(createAccountURL, null, OverlayType.APPLICATION);
        }
    };
    
    /** Handles a tap/click to the sign in button. */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            _handler.handleAuthentication();
        }
    };
    
    /** Handles a "DONE" click to add some convenience. */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Either the IME DONE action or a hardware ENTER key starts sign-in; event is null for
            // IME actions, so it is checked before use.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            // Return false as we have not consumed the event, the
            // parent now needs to make the consuming decision.
            return false;
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This code retrieves the object graph used by the application and injects the necessary fields
        // for the object.
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        
        builder.setTitle(getResources().getString(R.string.auth_dialog_title));
        builder.setIcon(R.drawable.ic_sign_in);
        
        // The current activity is passed as the sign-in handler only if it implements
        // ISignInHandler; otherwise the handler gets null.
        ISignInHandler activity;
        if (MainApplication.getCurrentActivity() instanceof ISignInHandler) {
            activity = (ISignInHandler) MainApplication.getCurrentActivity();
        } else {
            activity = null;
        }
        
        // A new handler is made each time the dialog is created, so after a configuration change
        // it is bound to this fragment instance.
        this._handler = this._authenticationHandlerFactory.createAuthenticationHandler(this, activity);
        
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Inflated without a parent because setView supplies the dialog's container.
        this._view = inflater.inflate(R.layout.auth_dialog, null);
        
        Button signInButton = (Button) this._view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(_signInButtonClickListener);
        
        EditText pwdEntry = (EditText) this._view.findViewById(R.id.auth_password);
        pwdEntry.setOnEditorActionListener(_doneButtonHandler);
        
        // Each link stays visible only if its configured URL parses and has a scheme.
        connectWebLink(R.id.forgot_password_link, "SignInUi/ForgotPasswordUrl", this._forgotPasswordListener);
        connectWebLink(R.id.create_account_link, "SignInUi/CreateAccountUrl", this._createAccountListener);
        
        // Watchers must be restored after _view is inflated, because they look up their fields in
        // it.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            // Only the flag is set here; the restored progress dialog is re-linked in onResume.
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                this.progressDialogShowing = true;
            }
        }
        
        builder.setView(this._view);
        
        final AlertDialog dialog = builder.create();
        // Pan rather than resize, so the soft keyboard does not shrink the dialog's fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Touching outside cancels the whole sign-in dialog.
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Rechecked on each resume, so a connection lost while paused shows the error and a
        // regained one clears it.
        validateNetwork();
        
        // Each field is validated when it loses focus; setting the listener again on a later
        // resume replaces the earlier one.
        EditText authId = (EditText) this._view.findViewById(R.id.auth_identifier);
        authId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });
        
        EditText pwd = (EditText) this._view.findViewById(R.id.auth_password);
        pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });
        
        // A progress dialog recreated by the fragment manager has a null fragment reference, so it
        // is pointed back at this fragment before a cancel can reach it.
        if (this.progressDialogShowing) {
            AuthProgressDialog dialog = (AuthProgressDialog) this.getFragmentManager().findFragmentByTag(
                    "AuthProgressDialog");
            dialog.setAuthFragment(this);
            
            // Now let's check to see if the authentication is finished.
            Operation currentSCO = this._libraryModel.getCurrentStateChangingOperation();
            // A SignIn that has not failed counts as still running and is listened to again. Any
            // other operation, or a failed SignIn, means it ended while paused.
            if (currentSCO instanceof SignIn && currentSCO.getState() != OperationState.FAILED) {
                // Still in progress, let's re-attach.
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                this._handler.attach();
            } else {
                // Finished.
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                this.dismissDialog();
                // With a null throwable, a sign-in that did not succeed shows the
                // unexpected-failure message.
                this._handler.respondToAuthentication(null);
            }
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each tracked view's error text is stored under its view ID as a string, the same key
        // restoreTextWatcher reads back.
        for (int i = 0; i < this._viewsWithTextWatchers.size(); i++) {
            int key = this._viewsWithTextWatchers.keyAt(i);
            String errorText = this._viewsWithTextWatchers.get(key).getErrorText();
            outState.putString(Integer.toString(key), errorText);
        }
        // Only true is written; a missing key reads back as false.
        if (this.progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // If we were actively listening to authentication steps, we need to
        // stop.
        this._handler.detach();
    }
    
    public String getAuthId() {
        EditText authId = (EditText) this._view.findViewById(R.id.auth_identifier);
        return authId.getText().toString();
    }
    
    public String getPassword() {
        EditText pwd = (EditText) this._view.findViewById(R.id.auth_password);
        return pwd.getText().toString();
    }
    
    /**
     * Returns true only when the error view was empty, so the first message shown wins and later
     * ones are dropped until it is cleared.
     */
    public boolean showError(String errorMessage) {
        TextView error = (TextView) this._view.findViewById(R.id.auth_error);
        if (error.getText() == null || error.getText().length() < 1) {
            // Only set the text when no error message is currently showing.
            error.setText(errorMessage);
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether it cleared anything; clearTransientError uses this to decide whether to drop
     * its watcher.
     */
    public boolean clearError(String errorMessage) {
        TextView error = (TextView) this._view.findViewById(R.id.auth_error);
        if (error.getText() != null && error.getText().equals(errorMessage)) {
            // Only clear the error when the specified error message is present.
            error.setText("");
            return true;
        }
        return false;
    }
    
    /**
     * Clears the error text, and all existing text watchers.
     */
    public boolean clearError() {
        boolean clearedSomething = false;
        TextView error = (TextView) this._view.findViewById(R.id.auth_error);
        if (error.getText() != null && error.getText().length() > 0) {
            error.setText("");
            clearedSomething = true;
            // Watchers are detached from their views only when some error text was showing; the
            // map entries are left in place.
            for (int i = 0; i < this._viewsWithTextWatchers.size(); i++) {
                int key = this._viewsWithTextWatchers.keyAt(i);
                this.removeTextWatcher(key, this._viewsWithTextWatchers.get(key));
            }
        }
        return clearedSomething;
    }
    
    /**
     * Edits to either field can clear this message. Watchers are added only if showError accepted
     * it, so a dropped message gets none.
     */
    public void showTransientError(String errorMessage) {
        if (showError(errorMessage)) {
            addClearingTextWatcher(R.id.auth_identifier, errorMessage);
            addClearingTextWatcher(R.id.auth_password, errorMessage);
        }
    }
    
    /**
     * Same as above, but only edits to the given field clear the message.
     */
    public void showTransientError(String errorMessage, int viewId) {
        if (showError(errorMessage)) {
            addClearingTextWatcher(viewId, errorMessage);
        }
    }
    
    /**
     * Called by a field's watcher on a text change; tracking and listener are removed only if this
     * exact message was still showing.
     */
    public void clearTransientError(int triggeringViewId, ErrorClearingTextWatcher source, String errorMessage) {
        // This first clearing step will probably be happening because of
        // a user input change. We should remove the TW in our tracking.
        boolean clearedSomething = clearError(errorMessage);
        if (clearedSomething) {
            this._viewsWithTextWatchers.delete(triggeringViewId);
            this.removeTextWatcher(triggeringViewId, source);
        }
    }
    
    /**
     * Ensures that the user has specified an Authorization identifier.
     * 
     * @return true when an Auth ID is present, false otherwise.
     */
    public boolean validateAuthIdInput() {
        boolean isGood = false;
        // check auth ID.
        String authId = ((EditText) this._view.findViewById(R.id.auth_identifier)).getText().toString();
        // Any non-empty text passes, so whitespace alone counts as an identifier.
        if (!Strings.isNullOrEmpty(authId)) {
            isGood = true;
        }
        
        // Prepare and return the results.
        if (!isGood) {
            showTransientError(getResources().getString(R.string.auth_id_invalid), R.id.auth_identifier);
        }
        return isGood;
    }
    
    /**
     * Ensures that the user has specified a password.
     * 
     * @return true when a password is present, false otherwise.
     */
    public boolean validatePasswordInput() {
        boolean isGood = false;
        // check password
        String password = getPassword();
        // Any non-empty text passes, so spaces alone count as a password.
        if (password != null && password.length() > 0) {
            isGood = true;
        }
        
        if (!isGood) {
            // Prepare and return the results.
            showTransientError(getResources().getString(R.string.password_invalid), R.id.auth_password);
        }
        return isGood;
    }
    
    /**
     * Ensures that the network connection exists.
     * 
     * @return true when a connection to the network exists, false otherwise.
     */
    public boolean validateNetwork() {
        boolean isGood = false;
        
        // The network error message.
        String networkError = getResources().getString(R.string.network_error_message);
        
        // Check network.
        isGood = this._networkUtils.isOnline();
        // The network error is not transient: it stays until a later check finds a connection or
        // clearError() wipes all error text.
        if (!isGood) {
            // Prepare and return the results.
            showError(networkError);
        } else {
            clearError(networkError);
        }
        return isGood;
    }
    
    /**
     * The tag "AuthProgressDialog" is how onResume and dismissDialog find it again; the flag is
     * saved so the dialog is re-linked after recreation.
     */
    public void showProgressDialog() {
        AuthProgressDialog dialog = this._authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(this.getFragmentManager(), "AuthProgressDialog");
        this.progressDialogShowing = true;
        String messageToLog = "Now we have a dialog of: [%s]";
        DpsLog.d(DpsLogCategory.AUTH_VIEW, messageToLog, dialog.toString());
    }
    
    /**
     * Cleanup runs even when no dialog is found, so the handler is always detached and the flag
     * cleared.
     */
    public void dismissDialog() {
        AuthProgressDialog dialog = (AuthProgressDialog) this.getFragmentManager().findFragmentByTag(
                "AuthProgressDialog");
        if (dialog != null) {
            dialog.dismiss();
        } else {
            String warnPattern = "dismissDialog was requested, but no dialog was found to dismiss.";
            DpsLog.i(DpsLogCategory.AUTH_VIEW, warnPattern);
        }
        cleanupAfterDialog();
    }
    
    /**
     * Also reached from the progress dialog's cancel. It only stops listening; it does not stop
     * the running sign-in.
     */
    public void cleanupAfterDialog() {
        // When our progress dialog is cancelled or dismissed, there's additional
        // cleanup we need to accomplish.
        this._handler.detach();
        this.progressDialogShowing = false;
    }
    
    private void restoreTextWatchers(Bundle savedInstanceState) {
        // Only the two input fields are restored, matching the keys onSaveInstanceState writes for
        // them.
        restoreTextWatcher(savedInstanceState, R.id.auth_identifier);
        restoreTextWatcher(savedInstanceState, R.id.auth_password);
    }
    
    private void restoreTextWatcher(Bundle savedInstanceState, int key) {
        // Restore error handling for specific views.
        String errorText = savedInstanceState.getString(Integer.toString(key));
        // A missing key reads back as null, meaning no error was showing for that view.
        if (errorText != null) {
            addClearingTextWatcher(key, errorText);
        }
    }
    
    private void addClearingTextWatcher(int viewId, String errorText) {
        EditText focusedView = (EditText) this._view.findViewById(viewId);
        addClearingTextWatcherToView(focusedView, errorText);
    }
    
    /**
     * The new watcher is attached before the old one's removal, which is posted, so both are
     * attached briefly; the map then holds only the new one.
     */
    private void addClearingTextWatcherToView(EditText view, String errorText) {
        ErrorClearingTextWatcher errorClearingTextWatcher = new ErrorClearingTextWatcher(this, view.getId(),
                errorText);
        view.addTextChangedListener(errorClearingTextWatcher);
        // If we have a watcher currently in place for this view, we should
        // remove the existing watcher and replace it with this new watcher.
        ErrorClearingTextWatcher tw = this._viewsWithTextWatchers.get(view.getId());
        if (tw != null) {
            this.removeTextWatcher(view.getId(), tw);
            String formattedWarning = "Now actually removing TW for view ID [%d] with message [%s].";
            DpsLog.d(DpsLogCategory.AUTH_VIEW, formattedWarning, view.getId(), errorText);
        }
        this._viewsWithTextWatchers.put(view.getId(), errorClearingTextWatcher);
    }
    
    /**
     * editTextId must name an EditText inside _view, or the lookup fails.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) this._view.findViewById(editTextId);
        // Removal is deferred with post, so it does not run during the text-change dispatch that
        // triggered it.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                String formattedWarning = "Now actually removing TW for view ID [%d] with message [%s].";
                DpsLog.d(DpsLogCategory.AUTH_VIEW, formattedWarning, editTextId, textWatcher.getErrorText());
            }
        });
    }
    
    /**
     * Hides the link when the setting is null, fails to parse, or has no scheme. A bare host name
     * without a scheme is hidden; the same host with one is shown.
     */
    private void connectWebLink(int id, String setting, View.OnClickListener onClickListener) {
        TextView web_text_view = (TextView) this._view.findViewById(id);
        String linkUrlString = this._settingsService.getString(setting);
        if (linkUrlString != null) {
            // Attempt to turn the string into a Uri so we can test it for
            // a URI scheme for use in the onClickListener.
            URI linkUri = null;
            try {
                linkUri = UriUtils.stringToJavaUri(linkUrlString);
            } catch (URISyntaxException e) {
                String format = "unable to parse a valid URL from the text in the configuration file: %s";
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, format, linkUrlString);
            }
            if (linkUri != null && linkUri.getScheme() != null) {
                // There is a link URL and we have a scheme, so set
                // the onClickListener.
                web_text_view.setOnClickListener(onClickListener);
            } else {
                // No link URL or scheme, so hide it.
                web_text_view.setVisibility(View.GONE);
            }
        } else {
            // No URL String, so hide it.
            web_text_view.setVisibility(View.GONE);
        }
    }
    
}
