/*
 * Builds alert dialogs on the current activity, chiefly a prompt before downloading over a metered
 * network. warnUserIfMeteredConnectionBeforeDownload runs the positive action at once when the
 * stored preference or the network state allows it. Otherwise it posts to the UI thread a dialog
 * built by createAlertBuilder, whose three buttons choose between the two actions. The three
 * collaborators are set by field injection, so they are null until injection has run.
 */
package com.evlaria.vector.free01.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject NetworkUtils _networkUtils;
    @Inject PreferencesService _preferencesService;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() { /* do nothing */ }

    /**
     * Returns null when no current activity is set, so every caller must check the result; the
     * builder is bound to whichever activity is current at the time of this call.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alertDialogBuilder = null;
        if(MainApplication.getCurrentActivity() != null) {
            alertDialogBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return alertDialogBuilder;
    }

    /**
     * positiveRunnable is required, while negativeRunnable may be null. On the fast path the
     * positive action runs on the calling thread; from a dialog button it runs on the UI thread.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        //Verify that this is a metered connection and that the user doesn't want to download anyway.
        if (_preferencesService.getBoolean(R.string.pref_downlink, false) || !_networkUtils.isNetworkMetered()) {
            positiveRunnable.run();
            return;
        }


        // Building and showing the dialog is posted to the UI thread, since Android dialogs have
        // to be shown from that thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Alert user and optionally ask them to not show this again.
                AlertDialog.Builder builder = createAlertBuilder();
                if (builder == null) {
                    // No activity to ask the user in, so treat the download as declined.
                    if (negativeRunnable != null) {
                        negativeRunnable.run();
                    }
                    return;
                }
                builder.setTitle(R.string.metered_title);
                builder.setMessage(R.string.metered_body);
                // With cancel disabled, back presses and outside touches do not dismiss the
                // dialog, so the user has to pick one of the three buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        positiveRunnable.run();
                        dialog.dismiss();
                    }
                });

                builder.setNeutralButton(R.string.no_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving true makes the first check at the top pass on later calls, so
                        // further downloads skip this prompt entirely.
                        _preferencesService.setBoolean(R.string.pref_downlink, true);
                        positiveRunnable.run();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        dialog.dismiss();
                    }
                });
                // Show the alert
                builder.show();
            }
        });
    }
}
