/*
 * Offers the injected Context's preference lookups through one injectable singleton, for named
 * files or the default one.
 */
package com.evlaria.vector.free01.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Hands out the application's SharedPreferences. */
@Singleton
public class SharedPreferencesFactory {

    private final Context _context;

    /** Injecting constructor. */
    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The name and mode are passed straight to the Context, which returns the same instance
        // for the same name.
        return _context.getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        // Uses the platform's default preferences file for the context's package.
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }
}
