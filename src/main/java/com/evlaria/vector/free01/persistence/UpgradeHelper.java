/*
 * Runs one-time migrations for viewer upgrades and for the SQLite schema. upgradeViewer compares
 * the viewer version stored in "UpgradePrefs" with MainApplication.VIEWER_VERSION. When the stored
 * version is below a threshold, it queues entitlement work, and then it stores the current
 * version. Each call also schedules a single background deletion of legacy folio directories,
 * which sets a preference flag once it finishes. upgradeDatabase applies schema steps
 * cumulatively, choosing them by the old database version. The four fields are filled by
 * injection, and every method relies on them being set.
 */
package com.evlaria.vector.free01.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.entitlement.EntitlementService;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;
import com.evlaria.vector.free01.utils.Version;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {

    @Inject
    FileUtils _fileUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    BackgroundExecutor _backgroundExecutor;

    public void upgradeViewer() {
        Version newViewerVersion = MainApplication.VIEWER_VERSION;
        // When no version has been stored, the default "0.0.0" is returned, and the check below
        // uses it to detect a first install.
        Version oldViewerVersion = getOldVersion();

        // The cleanup check runs on every call, whether or not the version changed; the stored
        // flag turns it into a no-op after the first successful run.
        cleanUpLegacyViewerFoliosIfNeeded();

        if (!oldViewerVersion.equals(newViewerVersion)) {
            // A stored 0.0.0 together with an entitlement ticket counts as an upgrade from 0.0.0
            // rather than a fresh install, so both thresholds below apply.
            if (oldViewerVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                // No previous viewer found: simply set current version
                setCurrentVersion();

            } else {
                // Viewer is upgraded!

                // 31.3
                // - force to re-register device
                if (oldViewerVersion.compareTo(new Version(31, 3)) < 0)
                    _entitlementService.queueReregisterDevice();

                // 31.4:
                // - force to re-authenticate
                if (oldViewerVersion.compareTo(new Version(31, 4)) < 0)
                    _entitlementService.queueAuthenticate();

                // mark that the switch was done!
                setCurrentVersion();
            }
        }
    }

    /**
     * Each step runs when oldVersion is below its number, so an upgrade from version 2 runs steps
     * 3, 4 and 5 in that order, and an upgrade from 0 runs all of them; newVersion is not read.
     * The tableExists checks let a step skip tables that were never created.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // rebuild the article table
            if (tableExists(db, "article")) {
                // SQLite cannot change a primary key in place, so the table is copied into a new
                // one keyed by localStorageId. INSERT ... SELECT * copies by column position, so
                // the old table must have exactly these columns in this order. Duplicate or
                // repeated keys would make the insert fail.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            // rebuild the otherfoliopart table keyed by localStorageId
            if (tableExists(db, "otherfoliopart")) {
                // The same copy-by-position rule applies here: the old otherfoliopart columns must
                // match this list one to one.
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // delete the partdownload table
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");

        }

        if (oldVersion < 3) {
            // add columns for instant-viewable folios and the store description
            if (tableExists(db, "folio")) {
                // Existing rows get NULL in both new columns.
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4) {

            // store that an article contains trusted content
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            // track the entitlement type an installed folio was downloaded with
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Only installed folios (installedVersion > -1) are filled: isFree 1 gives 'free',
                // isFree 0 copies entitlementType, and any other isFree value leaves NULL. Folios
                // that are not installed keep NULL.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5) {
            // track the price of the folio's product in micros and its currency
            if (tableExists(db, "folio")) {
                // Existing rows get NULL for both price columns until they are written again.
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }
    }

    private boolean oldPreferencesFound() {
        // The presence of a stored entitlement ticket is what marks a device that used the viewer
        // before version tracking.
        SharedPreferences s = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                Context.MODE_PRIVATE);
        return s.getString("entitlementTicket", null) != null;
    }

    private Version getOldVersion() {
        return Version.fromString(_sharedPreferencesFactory.getSharedPreferences("UpgradePrefs",
                Context.MODE_PRIVATE).getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).edit();
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so getOldVersion sees the new value straight away.
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // The name is matched against any sqlite_master entry, not only tables. The cursor is
        // closed on both the found and the not-found paths.
        Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Deletes the .library, .previews and .temp directories under the app's external files
     * directory. The done flag is written only after the loop, so an exception during deletion
     * leaves the flag unset and the cleanup is scheduled again on the next call.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);

            String [] dirs = {".library", ".previews", ".temp"};
            for (int i=0; i < dirs.length; i++) {
                //remove this directory
                String dirname = dirs[i];
                File dir = _fileUtils.createFile(externalFilesDir, dirname);
                // Missing paths and plain files with these names are left alone.
                if (dir.exists() && dir.isDirectory())
                    _fileUtils.recursiveDelete(dir,null);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    protected void cleanUpLegacyViewerFoliosIfNeeded() {

        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // A missing flag reads as false, so a first run always schedules the cleanup.
        boolean cleanUpLegacyFoliosDone = prefs.getBoolean("cleanUpLegacyFoliosDone", false);

        // remove legacy folio directories .library, .previews, .temp in the background
        if (!cleanUpLegacyFoliosDone) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }
}
