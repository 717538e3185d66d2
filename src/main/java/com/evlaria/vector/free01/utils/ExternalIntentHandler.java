/*
 * Launches external activities for URIs and intents through the activity that is currently in
 * front, and reports HTTP clicks to analytics first. Every public entry point that launches goes
 * through the private handleIntent. That method asks the package manager for matches and starts
 * the activity only when at least one exists. Without a current activity nothing is launched and
 * false is returned. handleFileUri takes a MIME type from the file extension and, for HTML, tries
 * two named browser activities in turn.
 */
package com.evlaria.vector.free01.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.analytics.UrlDestination;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {

    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler() {
        // The instance injects itself through the application graph, so the tracker field is set
        // even when the object is built with new.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public boolean handleUriWithAnalytics(final Uri uri, final String clickSrc, final OverlayType contentType) {
        if (UriUtils.isHttpUri(uri)) {
            if (MainApplication.getCurrentActivity() != null) {
                // A click is tracked only while an activity exists, but the URI is still passed to
                // handleUri in both cases.
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, clickSrc, contentType);
            }
        } else {
            // URIs that are not HTTP are logged and never tracked, yet they are still launched
            // below.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    public boolean handleUri(Uri uri) {
        return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * @return true if uri can be handled by one of the apps installed on the
     *         device, otherwise false
     */
    public boolean canHandleUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        // Without a current activity there is no package manager to ask, so the answer is false.
        Context context = MainApplication.getCurrentActivity();
        if (context == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return (activities != null && !activities.isEmpty());
    }


    public boolean handleIntent(Intent intent) {
        boolean handled = false;
        Activity context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            // Delegates to the overload that takes a Context, using the front activity both for
            // the query and for the launch.
            handled =  handleIntent(intent, context);
        }
        return handled;
    }

    public boolean handleFileUri(final Uri uri) {
        boolean handled = false;

        String mimeType = null;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        // HTML files are opened in Chrome first, then in the stock Android browser.
        if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent browser_intent = new Intent(Intent.ACTION_VIEW);
            browser_intent.setDataAndType(uri, mimeType);
            browser_intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit: the stock browser intent is tried only if the Chrome intent finds no
            // matching activity.
            handled = handleIntent(intent) || handleIntent(browser_intent);
        } else {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            handled = handleIntent(intent);
        }

        if (!handled) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }
        return handled;
    }

    private boolean handleIntent(Intent intent, Context context) {
        boolean handled = false;
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities != null && !activities.isEmpty()) {
            try {
                // A match is checked first so that an intent nobody resolves is never started. The
                // result reflects the query, so a caught ActivityNotFoundException still returns
                // true.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            handled = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return handled;
    }

}
