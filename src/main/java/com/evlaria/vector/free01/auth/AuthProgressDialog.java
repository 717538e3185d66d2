/*
 * Shows an indeterminate, cancelable spinner while sign-in runs, and on cancel hands control back
 * to the AuthenticationFragment set through setAuthFragment, which must therefore be set before
 * the user can cancel.
 */
package com.evlaria.vector.free01.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evlaria.vector.free01.R;

public class AuthProgressDialog extends DialogFragment {
    
    /** The AuthenticationFragment that spawned this progress dialog. */
    private AuthenticationFragment _fragment = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(this.getActivity());
        dialog.setMessage(getResources().getString(R.string.auth_progress_dialog_message));
        dialog.setIndeterminate(true);
        // Cancelable so the back key reaches onCancel, which lets the fragment detach its handler
        // and clear its progress flag.
        dialog.setCancelable(true);
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        _fragment.cleanupAfterDialog();
    }
    
    public void setAuthFragment(AuthenticationFragment authFragment) {
        this._fragment = authFragment;
    }
}
