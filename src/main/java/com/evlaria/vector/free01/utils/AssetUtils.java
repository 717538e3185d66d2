/*
 * Checks whether the app's bundled assets hold an index.html directly inside the banner folder or
 * the library folder, using the injected Context's AssetManager. Both checks log an error and
 * return false when the folder listing throws.
 */
package com.evlaria.vector.free01.utils;

import android.content.Context;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }


    public boolean evaluateBannerAvailability() {
        boolean exists = false;

        try {
            // AssetManager.list returns only the direct entry names of the folder, so an
            // index.html nested in a subfolder is not found.
            String[] fileList = _context.getAssets().list("banner");
            for (String file : fileList) {
                if ("index.html".equals(file)) {
                    exists = true;
                    break;
                }
            }
        }catch (IOException ex) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return exists;
    }

    public boolean isHtmlLibraryAvailable() {
        boolean exists = false;

        try {
            String[] fileList = _context.getAssets().list("library");
            // Performs the same test as the loop in evaluateBannerAvailability, written as a list
            // lookup.
            exists = Arrays.asList(fileList).contains("index.html");
        }catch (IOException ex) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return exists;
    }
}
