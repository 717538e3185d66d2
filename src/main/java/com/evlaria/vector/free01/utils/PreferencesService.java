/*
 * Wraps the default SharedPreferences, obtained lazily from the injected factory on first use. It
 * offers boolean reads and writes keyed by string resource IDs, which are resolved through the
 * application context.
 */
package com.evlaria.vector.free01.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaria.vector.free01.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Object for reading and writing application preferences */
@Singleton
public class PreferencesService {
    private SharedPreferences _sharedPreferences = null;

    private SharedPreferencesFactory _sharedPreferencesFactory;

    /** Injecting constructor. */
    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * The factory is asked only once. Later calls return the cached instance, and the method is
     * not synchronized.
     */
    public SharedPreferences getSharedPreferences() {
        // Lazily create the object
        if (_sharedPreferences == null) {
            // Use the default shared preferences
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }

    public void setBoolean(int keyId, boolean value) {
        Context context = MainApplication.getAppContext();
        // keyId must be a string resource ID, since getString throws Resources.NotFoundException
        // for an unknown one.
        String key = context.getString(keyId);

        // apply() commits to memory at once and writes to disk asynchronously, without reporting
        // errors.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public Boolean getBoolean(int keyId) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(keyId);

        Boolean result = null;

        // contains is checked first because getBoolean's fallback can't be told from a stored
        // false. An unset key yields null, while a stored false yields false.
        if (getSharedPreferences().contains(key)) {
            result = getSharedPreferences().getBoolean(key, false);
        }

        return result;
    }

    public boolean getBoolean(int keyId, boolean defValue) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(keyId);

        return getSharedPreferences().getBoolean(key, defValue);
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own strong reference
     * or callbacks may stop.
     */
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener( listener );
    }
}
