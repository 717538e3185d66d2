package com.evlaria.vector.free01.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.model.Orientation;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Facts about the device and this installation of the app. */
@Singleton
public class DeviceUtils {

    private final Context _context;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private String _deviceId = null;

    /** Injecting constructor. */
    @Inject
    public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory) {
        _context = context;
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same for this
     * installation.
     */
    public synchronized String getDeviceId() {
        if (_deviceId == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
            _deviceId = prefs.getString("deviceId", null);
            if (_deviceId == null) {
                _deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("deviceId", _deviceId).apply();
            }
        }
        return _deviceId;
    }

    /** For example "Samsung GT-P5110". */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getApplicationId() {
        return _context.getPackageName();
    }

    /** The version name of the app's manifest. */
    public String getMarketingVersion() {
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client version this build was given (string client_version); "" when none. Never null. */
    public String getClientVersion() {
        return _context.getString(R.string.client_version);
    }

    public Orientation getCurrentOrientation() {
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE
                : Orientation.PORTRAIT;
    }

    /** The orientation of the device at rotation 0. */
    public Orientation getDefaultOrientation() {
        int rotation = getCurrentRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = getCurrentOrientation() == Orientation.LANDSCAPE;
        return landscape != turned ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /** The display's rotation, Surface.ROTATION_0 to ROTATION_270 (0 to 3). */
    public int getCurrentRotation() {
        return getDisplay().getRotation();
    }

    /** The heap limit of the app, in megabytes. */
    public int getMaxMemory() {
        return ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** The size of the display area open to the app, in pixels, in the current orientation. */
    public Dimension getUsableScreenDimensions() {
        Point size = new Point();
        getDisplay().getSize(size);
        return new Dimension(size.x, size.y);
    }

    /**
     * Locks the activity to the one orientation given, or unlocks it for BOTH (and NONE). With
     * allowReverse, the locked orientation may still turn upside down with the sensor.
     */
    public void setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean allowReverse) {
        int requested;
        if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
            requested = allowReverse ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
            requested = allowReverse ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(requested);
    }

    /**
     * Applies the orientation that the manifest declares for the activity, if any. Nothing
     * happens when it declares none.
     */
    public void setOrientationFromManifestLock(Activity activity) {
        try {
            int orientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                activity.setRequestedOrientation(orientation);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Display getDisplay() {
        return ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
