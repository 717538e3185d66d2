package com.evlaria.vector.free01.utils;

import android.support.v4.app.FragmentActivity;

import com.evlaria.vector.free01.MainApplication;

/**
 * Base of the app's fragment activities: while resumed, it is MainApplication's current activity.
 */
public class DpsFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    /**
     * Clears the current activity only if it is still this one, so a resume of the next activity
     * that came first is kept.
     */
    @Override
    protected void onPause() {
        if (MainApplication.getCurrentActivity() == this) {
            MainApplication.setCurrentActivity(null);
        }
        super.onPause();
    }
}
