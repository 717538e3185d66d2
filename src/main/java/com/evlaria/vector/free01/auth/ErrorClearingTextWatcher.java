package com.evlaria.vector.free01.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

/**
 * Listens for text changes in EditText or TextView controls and clears transient errors
 * when the text value changes.
 */
public class ErrorClearingTextWatcher implements TextWatcher {

    /**
     * Error text this watcher was created for; the fragment gets it back along with the view ID
     * and the watcher itself.
     */
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
        _authFragment = authFragment;
        _myViewId = viewId;
        _errorText = errorText;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText);
    }

    /**
     * Fires on every change, whether typed or set by code, so the first edit after an error is
     * shown hands this watcher back for removal.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // App or user has changed the text watched by this TextWatcher. Clean 'myself' up and get
        // out.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        // Logged only after clearTransientError has returned.
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Not interested in this event.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not interested in this event.
    }

    /**
     * Lets the fragment match a watcher to the error message it guards.
     */
    public String getErrorText() {
        return _errorText;
    }
}
