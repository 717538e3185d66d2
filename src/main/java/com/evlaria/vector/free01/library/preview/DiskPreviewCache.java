/*
 * Every lookup goes through findCurrentRecord, which reads the row for the descriptor's folio,
 * orientation and size and keeps it only if its version matches the folio's version for that
 * orientation. getPreview and isCached both use that check, so a stale row counts as a miss.
 * cachePreview writes the bitmap to a new temp file before touching the table, then reuses or
 * creates the row and points it at that file. Files that are no longer referenced are deleted on
 * the background executor. RecordManager creates the table and DAO on first use and hides the
 * query fields from the cache.
 */
package com.evlaria.vector.free01.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.persistence.ApplicationOpenHelper;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preview cache on disk: one PNG file per preview in the cache directory, described by a
 * FolioPreviewRecord row (folio, orientation, width, height, preview version). A preview is found
 * only while its version is the folio's current one; a newer version replaces the row and file.
 * All public methods are synchronized on this instance.
 */
class DiskPreviewCache implements PreviewCache {
    /**
     * Directory that holds every temp file created for a preview.
     */
    private final File _dir;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File dir, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
            BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _dir = dir;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * Decodes the cached file. Null on a miss, an outdated version or a file that cannot be read.
     */
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        RefCountedBitmap previewBitmap = null;
        // A lookup error is logged inside findCurrentRecord and also returns null, so a database
        // failure reads as a miss.
        FolioPreviewRecord record = findCurrentRecord(descriptor);
        if (record != null) {
            previewBitmap = _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
        }
        return previewBitmap;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor) {
        // The current version is already on disk, so nothing is written and the call counts as a
        // success; repeated calls for the same version cost one query.
        if (findCurrentRecord(descriptor) != null) {
            return true;
        }

        File file = null;
        try {
            // Each write gets a fresh unique name, so the file that an existing row still points
            // to is never overwritten while the row still references it.
            file = _fileUtils.createTempFile("preview", ".png", _dir);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try {
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                bitmapRefCounter.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closing in finally releases the stream even when compress throws.
                out.close();
            }

            // The row of an older version is reused, since folio, orientation and size are unique.
            FolioPreviewRecord record = _recordManager.find(descriptor);
            // The old file is removed only after the new file is complete; the row is then pointed
            // at the new file below.
            if (record != null) {
                deleteInBackground(record.cachedImageFile);
            } else {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            }
            // Example: a PORTRAIT descriptor whose folio reports portrait version 3 stores 3; once
            // the folio reports 4, findCurrentRecord rejects this row.
            record.version = getVersion(descriptor);
            record.cachedImageFile = file;
            // createOrUpdate inserts a new row or updates the reused one, so one row per folio,
            // orientation and size remains.
            _recordManager.save(record);
            return true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to write the preview %s", descriptor);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to record the preview %s", descriptor);
        }
        // On any failure the new file is removed so no file is left without a row; file is still
        // null if createTempFile itself failed.
        if (file != null) {
            file.delete();
        }
        return false;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        return findCurrentRecord(descriptor) != null;
    }

    /**
     * Deletes the rows and files of every folio that is not kept.
     */
    @Override
    public synchronized void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException {
        // Set sized to the kept folios so that each record needs only one id lookup.
        Set<String> folioIdsToKeep = new HashSet<String>(foliosToKeep.size());
        for (Folio f : foliosToKeep) {
            folioIdsToKeep.add(f.getId());
        }

        try {
            for (FolioPreviewRecord record : _recordManager.getAll()) {
                // Thread.interrupted clears the interrupt flag, and rows already deleted stay
                // deleted when this throws.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!folioIdsToKeep.contains(record.folioId)) {
                    _recordManager.delete(record);
                    // The row goes first, then its file, so the file is never deleted while its
                    // row still exists.
                    deleteInBackground(record.cachedImageFile);
                }
            }
        } catch (SQLException e) {
            // A database error ends the trim at that record and is logged, not thrown; rows
            // handled earlier stay deleted.
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to trim the preview cache");
        }
    }

    /**
     * @return the descriptor's record if it holds the folio's current preview version
     */
    private FolioPreviewRecord findCurrentRecord(PreviewDescriptor descriptor) {
        FolioPreviewRecord record = null;
        try {
            record = _recordManager.find(descriptor);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to look up the preview %s", descriptor);
        }
        // A row with an older or newer version than the folio's current one is treated the same as
        // no row.
        return record != null && record.version == getVersion(descriptor) ? record : null;
    }

    /**
     * Any orientation other than PORTRAIT uses the landscape version.
     */
    private static int getVersion(PreviewDescriptor descriptor) {
        return descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * The deletion runs on the executor, so its result is ignored and the caller does not wait for
     * disk work.
     */
    private void deleteInBackground(final File file) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                file.delete();
            }
        });
    }

    /**
     * The FolioPreviewRecord table, created on first use.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        /**
         * Null until getDao first runs.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Synchronized so that concurrent first calls create the table and DAO only once per
         * RecordManager.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                // The table is ensured before the DAO is built, so the first query finds it.
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
            }
            return _dao;
        }

        /**
         * @return the record of the descriptor's folio, orientation and size, whatever its version
         */
        FolioPreviewRecord find(PreviewDescriptor descriptor) throws SQLException {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("folioId", descriptor.folio.getId());
            values.put("orientation", descriptor.orientation);
            values.put("width", descriptor.dimensions.width);
            values.put("height", descriptor.dimensions.height);
            // Matches all four fields; only the first match is returned, since cachePreview keeps
            // one row per combination.
            List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
            return records.isEmpty() ? null : records.get(0);
        }

        List<FolioPreviewRecord> getAll() throws SQLException {
            return getDao().queryForAll();
        }

        void save(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }
    }
}
