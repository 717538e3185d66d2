package com.evlaria.vector.free01.library.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.configuration.SettingsService;

import javax.inject.Inject;

/**
 * Preferences fragment.
 */
public class SettingsFragment extends PreferenceFragment
{
    @Inject
    SettingsService _settingsService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // _settingsService must be injected before onCreate runs, because the lookup below reads
        // it.
        addPreferencesFromResource(R.xml.preferences);

        // Remove the analytics opt-in item from the preference screen unless the opt-in dialog is enabled.
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing value counts as false, so only an explicit true keeps the opt-in checkbox on
        // the screen.
        if (showOptInDialog == null || !showOptInDialog)
        {
            CheckBoxPreference optIn = (CheckBoxPreference)findPreference(MainApplication.getResourceString(R.string.analytics_subscribe_key));
            getPreferenceScreen().removePreference(optIn);
        }
    }
}
