package com.evlaria.vector.free01.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Joins the parts onto the base with exactly one "/" at each junction; empty parts are skipped
     * and a trailing "/" of the last part is kept. For example ("http://h/a/", "/accounts/") gives
     * "http://h/a/accounts/". A null base counts as empty.
     */
    public static String combinePathParts(String base, String... parts) {
        String result = Strings.nullToEmpty(base);
        for (String part : parts) {
            if (Strings.isNullOrEmpty(part)) {
                continue;
            }
            if (result.isEmpty()) {
                result = part;
                continue;
            }
            int end = result.length();
            while (end > 0 && result.charAt(end - 1) == '/') {
                end--;
            }
            int start = 0;
            while (start < part.length() && part.charAt(start) == '/') {
                start++;
            }
            result = result.substring(0, end) + "/" + part.substring(start);
        }
        return result;
    }

    /** @return true for an http or https URI; false for null */
    public static boolean isHttpUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase();
        return scheme.equals("http") || scheme.equals("https");
    }

    /** @return the file of a file URI, else null */
    public static File fileFromUri(Uri uri) {
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }

    /**
     * Resolves an encoded relative path under a base taken as a directory, with or without a
     * trailing "/": ("file:///sdcard/f", "a1") gives "file:///sdcard/f/a1".
     */
    public static Uri resolveUri(Uri base, String relative) {
        return base.buildUpon().appendEncodedPath(relative).build();
    }

    /** @return true if the string parses as a URI with a scheme; false for null */
    public static boolean isUriValid(String uri) {
        if (uri == null) {
            return false;
        }
        try {
            return stringToJavaUri(uri).getScheme() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** @return true if the string is a valid URI with the file scheme */
    public static boolean isFileUriValid(String uri) {
        if (!isUriValid(uri)) {
            return false;
        }
        try {
            return "file".equalsIgnoreCase(stringToJavaUri(uri).getScheme());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static URI stringToJavaUri(String uri) throws URISyntaxException {
        return new URI(uri);
    }

    public static Uri stringToAndroidUri(String uri) {
        return Uri.parse(uri);
    }

    /**
     * Whether a web view can load the URI now: a file URI of the app's assets or of an existing
     * file, or an http(s) URI while the network is online. Anything else (navto:, goto:, mailto:,
     * ...) is not.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (isHttpUri(uri)) {
            return networkUtils.isOnline();
        }
        File file = fileFromUri(uri);
        if (file != null) {
            return file.getPath().startsWith("/android_asset/") || file.exists();
        }
        return false;
    }
}
