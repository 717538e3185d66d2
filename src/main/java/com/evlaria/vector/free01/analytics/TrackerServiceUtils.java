package com.evlaria.vector.free01.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the user whether usage may be tracked. The answer is stored as the analytics opt-in
 * preference, which TrackerService listens to and the settings checkbox shows.
 */
@Singleton
public class TrackerServiceUtils
{
    private final PreferencesService _preferencesService;

    /** The prompt last shown, so that a resume of its activity before an answer shows no second one. */
    private AlertDialog _prompt;

    @Inject
    public TrackerServiceUtils(PreferencesService preferencesService)
    {
        _preferencesService = preferencesService;
    }

    /**
     * Shows a Yes/No dialog on the given activity. It is not cancelable, so the user always
     * stores an answer and is not asked again. Nothing is shown while the activity still shows the
     * prompt.
     */
    public void showEnableUsageTrackerPrompt(Activity activity)
    {
        if (_prompt != null && _prompt.isShowing() && _prompt.getOwnerActivity() == activity)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.usage_tracking_dialog_title);
        builder.setMessage(R.string.usage_tracking_dialog_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _preferencesService.setBoolean(R.string.enable_usage_tracking_key, true);
            }
        });
        builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _preferencesService.setBoolean(R.string.enable_usage_tracking_key, false);
            }
        });
        _prompt = builder.create();
        _prompt.setOwnerActivity(activity);
        _prompt.show();
    }
}
