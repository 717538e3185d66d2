package com.evlaria.vector.free01.utils;

import android.net.Uri;
import android.os.StatFs;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A set of helper utilities for reading and writing files
 */
@Singleton
public class FileUtils {

    /**
     * NFD is tried before NFC. The first form that changes the path and names an existing file
     * wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
        {
            // In order of preference.
            Normalizer.Form.NFD, Normalizer.Form.NFC
        };

    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public FileUtils(ExternalIntentHandler externalIntentHandler) {
        this._externalIntentHandler = externalIntentHandler;
    }
    /**
     * Recursively deletes all files and directories, optionally restricting
     * deletion to only files that match a file filter.
     *
     * A file or directory is only deleted if all of its recursive contents
     * were handled successfully and it matches the filter.
     * @param file
     * @param deletionFilter Only match files that match this filter for deletion.  Could be null.
     * @return false if deleting any of the contents or the file itself failed, otherwise true.
     */
    public boolean recursiveDelete(File file, FileFilter deletionFilter) {
        boolean success = true;

        // A null file throws before anything is deleted.
        if (file == null) {
            throw new NullPointerException();
        } else {
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error. The children are then skipped, and
                // deleting the directory itself is still attempted.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        boolean deleted_contents = recursiveDelete(f, deletionFilter);
                        // Recursion goes on after a failure so the other siblings are still
                        // deleted. Any single failure makes the result false.
                        if (!deleted_contents || !success) {
                            success = false;
                        }
                    }
                }
            }
        }

        // A child the filter rejects counts as success. A matching parent that still holds it
        // fails to delete, since File.delete refuses non-empty directories, and false is returned.
        if (success && (deletionFilter == null || deletionFilter.accept(file))) {
            success = file.delete();
        }

        return success;
    }

    /**
     * Creates a temp file, just like File.createTempFile.
     */
    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }

    /**
     * Creates an instance of a File for the given path.
     * @param path
     */
    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Appends one path to an existing directory file and returns the resulting file.
     * @param file The directory.
     * @param pathToAppend The path to append.
     * @return The file with the resulting combined path.
     */
    public File appendPathToFile(File file, String pathToAppend) {
        // No normalizing is done. Example: "/data/folio" plus "a/b.html" gives
        // "/data/folio/a/b.html", and a leading "/" on pathToAppend gives "//".
        String path = file.getAbsolutePath() + File.separatorChar + pathToAppend;
        return createFile(path);
    }

    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * @return true if the path specified exists on the file system.
     */
    public boolean pathExists(String path) {
        return new File(path).exists();
    }

    /**
     * @param utf8Path An id or path to normalize (MUST BE UTF8 already).
     * @return The id or path most likely matching the file system version.
     */
    public String normalizeUnicodeInFilePath(String utf8Path) {
        String path = utf8Path;
        // The path is returned unchanged when it already exists or when no normalized form exists
        // either.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                // Only try forms that differ from the original path
                if (!Normalizer.isNormalized(path, form)
                        && pathExists(
                        Normalizer.normalize(path, form))) {
                    path = Normalizer.normalize(path, form);
                    break;
                }
            }
        }

        return path;
    }

    /**
     * Performs additional handling for HTMLResources links, resolving them against the local HTMLResources folder.
     *
     * @param relativeLinkUri The link to handle.
     * @param folioMetaDataDir
     * @return true if the link is an HTMLResources link to an existing file that was handled, false otherwise.
     */
    public boolean handleAbsoluteHtmlResourcesLink(String relativeLinkUri, File folioMetaDataDir) {
        boolean handled = false;
        // The match is case-sensitive and the link must not start with "/".
        if (relativeLinkUri.startsWith("HTMLResources")) {
            // Link is for a Resources folder, resolve it to the local file
            File htmlResourcesDir = appendPathToFile(folioMetaDataDir, "HTMLResources");
            Uri resourcesUri = Uri.parse(relativeLinkUri.replaceFirst("HTMLResources",
                    "file://" + htmlResourcesDir.getAbsolutePath()));
            File resourcesFile = UriUtils.fileFromUri(resourcesUri);
            // A missing file and a file no app can open both return false, with only a warning
            // logged.
            if (resourcesFile.exists()) {
                if (!_externalIntentHandler.handleFileUri(resourcesUri)) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that cannot be handled: %s", resourcesUri);
                } else {
                    // This was successfully handled and is an absolute link to an HTML resources.
                    handled = true;
                }
            } else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that does not exist: %s", resourcesUri);
            }
        } else {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "not an HTMLResources link: %s", relativeLinkUri);
        }
        return handled;
    }
}
