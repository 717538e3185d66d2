package com.evlaria.vector.free01.library.settings;

import android.app.Fragment;
import android.os.Bundle;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.utils.DpsActivity;

/**
 * Settings screen. Hosts the SettingsFragment.
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Runs before the fragment's onCreate, also for a fragment restored after recreation, so its
     * injected fields are set when onCreate reads them.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        MainApplication.getApplication().getApplicationGraph().inject(fragment);
    }
}
