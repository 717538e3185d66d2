/*
 * Abstract base for a persisted part of a folio: ids, sizes, checksum and download priority are
 * ORMLite columns, plus links to a parent Folio and Section. Field reads take the inherited read
 * lock, and each change takes the write lock and clears _persisted. The parent links load lazily:
 * _getFolio and _getSection swap the stored reference for the database row on first use. The
 * associate and orphan methods keep each parent's parts map in step with the link. Subclasses
 * supply updateWith and createArticleInstallationDescriptor; updateInstallationWith builds on
 * updateWith, and compareTo orders parts by download priority.
 */
package com.evlaria.vector.free01.model;

import com.j256.ormlite.field.DatabaseField;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.ArticleInstallationDescriptor;
import com.evlaria.vector.free01.model.vo.DownloadPriority;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {
        /**
         * Injected by FolioPart's member injector; delete uses it to remove the part's files.
         */
        @Inject
        FileUtils _fileUtils;
        /**
         * Plain flag with no column and no lock, so it is not stored and is read and written
         * without synchronization.
         */
        private boolean _readyToBeParsed = false;

        @DatabaseField(columnName = "id")
        protected String _id = null;
        /**
         * Has no column annotation here, so ORMLite does not map it in this class.
         */
        protected String _serverId = null;
        /**
         * False after an ORMLite load so the folio is fetched on first access, and true for new
         * instances whose parents are set in memory. The same object serves as the monitor for
         * that first load; _haveLoadedSection works the same way for the section.
         */
        private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
        /**
         * ORMLite fills this foreign field from the folioId column, and _getFolio later replaces
         * it with the row read through Folio's DAO.
         */
        @DatabaseField(columnName = "folioId", foreign = true)
        protected Folio _folio = null;
        private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
        @DatabaseField(columnName = "section", foreign = true)
        protected Section _section = null;
        /**
         * Both sizes stay -1 until a descriptor provides a value.
         */
        @DatabaseField(columnName = "downloadSize")
        protected long _downloadSize = -1;
        @DatabaseField(columnName = "uncompressedSize")
        protected long _uncompressedSize = -1;
        @DatabaseField(columnName = "md5")
        protected String _md5 = null;
        /**
         * The OtherFolioPart constructor copies the descriptor's priority as is, so this can
         * become null, a case compareTo handles.
         */
        @DatabaseField(columnName = "downloadPriority")
        protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

        /**
         * Leaves both loaded flags false, so the parent links are refreshed from the database on
         * first access.
         */
        FolioPart() {
                // ORMLite only
        }


        /**
         * Marks both parents as loaded because a new part gets its folio and section assigned in
         * memory.
         */
        public FolioPart(ContentImpl.NewInstanceKey key) {
                super(key);
                _haveLoadedFolio.set(true);
                _haveLoadedSection.set(true);
        }

        /**
         * Looks the id up in the Article table first, then in the OtherFolioPart table. Returns
         * null when neither has a row, and an id found in both resolves to the Article.
         */
        public static FolioPart<?> queryForId(final String partLocalStorageId)
                        throws SQLException {
                FolioPart<?> ret = Article.getDao().queryForId(partLocalStorageId);

                if (ret == null) {
                        ret = OtherFolioPart.getDao().queryForId(partLocalStorageId);
                }
                return ret;
        }

        /**
         * A null section changes nothing. A section different from the current one replaces the
         * field and marks the part unpersisted; the same section leaves the field alone. Only with
         * removeFromExistingSection is the former section remembered and updateSectionParts
         * called, which moves the part between the two sections' parts maps. With false the caller
         * must call updateSectionParts later, as OtherFolioPart.updateWith does after unlocking.
         */
        public void associateSection(Section section, boolean removeFromExistingSection) {
                if (section == null) return;

                Section oldSection = null;
                boolean associate = true;
                if (_section != null) {
                        if (_getSection() != section) {
                                if (_getSection() != null && removeFromExistingSection) {
                                        oldSection = _getSection();
                                }
                        } else {
                                associate = false;
                        }
                }

                if (associate) {
                        _writeLock.lock();
                        try {
                                _section = section;
                                _persisted.set(false);
                        } finally {
                                _writeLock.unlock();
                        }
                }
                if (removeFromExistingSection) {
                        updateSectionParts(oldSection);
                }
        }

        /**
         * First takes the part out of a different former folio's parts map; unlike
         * associateSection, the former folio is always detached. The last step runs even when the
         * folio is unchanged, so a part missing from its folio's parts map is added to it.
         */
        public void associateFolio(Folio folio) {
                if (folio == null) return;

                boolean associate = true;
                if (_folio != null) {
                        if (_getFolio() != folio) {
                                {
                                        if (_getFolio() != null) {
                                                _getFolio().removePart(this);
                                        }
                                }
                        } else {
                                associate = false;
                        }
                }
                if (associate) {
                        _writeLock.lock();
                        try {
                                _folio = folio;
                                _persisted.set(false);
                        } finally {
                                _writeLock.unlock();
                        }
                }
                if (!_getFolio().getPartsMap().containsValue(this)) {
                        _getFolio().addPart(this);
                }
        }

        /**
         * True only when new state-changing operations are allowed and the installed version
         * differs from the current server version. The permission check is made before the read
         * lock is taken.
         */
        @Override
        public boolean canUpdate() {
                boolean result = false;
                boolean allowed = isNewStateChangingOperationAllowed();

                _readLock.lock();
                try {
                        if (allowed) {
                                result = _installedVersion != _currentServerVersion;
                        }
                } finally {
                        _readLock.unlock();
                }

                return result;
        }

        /**
         * Release a part from all its Collection parents
         */
        public void orphan() {
                // Each parent first has the part removed from its parts map and is then unlinked
                // under the write lock. The two parents are handled independently, so a part with
                // only a folio still loses that link.
                if (_getSection() != null) {
                        _getSection().removePart(this);
                        _writeLock.lock();
                        try {
                                _section = null;
                                _persisted.set(false);
                        } finally {
                                _writeLock.unlock();
                        }
                }
                if (_getFolio() != null) {
                        _getFolio().removePart(this);
                        _writeLock.lock();
                        try {
                                _folio = null;
                                _persisted.set(false);
                        } finally {
                                _writeLock.unlock();
                        }
                }
        }

        /**
         * Requires a valid key and a non-null descriptor, then lets updateWith apply the article
         * fields. The installed version, local storage id and installed flag are then copied when
         * set and different, all under one write lock. Returns true if updateWith or any copy
         * changed something. For example, a descriptor with only isInstalled=true, given to a part
         * not installed, returns true.
         */
        public boolean updateInstallationWith(ModificationKey key, ArticleInstallationDescriptor descriptor) {
                boolean result = false;

                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }

                if (descriptor == null) {
                        throw new IllegalArgumentException("Input parameter can not be null");
                }

                _writeLock.lock();
                try {
                        // The installation descriptor is passed where an ArticleDescriptor is
                        // expected, so its article fields are applied before the three
                        // installation fields.
                        result = updateWith(key, descriptor);

                        if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion) {
                                _installedVersion = descriptor.installedVersion;
                                _persisted.set(false);
                                result = true;
                        }

                        if (descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId) {
                                _localStorageId = descriptor.localStorageId;
                                _persisted.set(false);
                                result = true;
                        }

                        if (descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled) {
                                _isInstalled = descriptor.isInstalled;
                                _persisted.set(false);
                                result = true;
                        }

                } finally {
                        _writeLock.unlock();
                }

                return result;
        }

        public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationData);

        public abstract boolean updateWith(ModificationKey key, ArticleDescriptor articleDescriptor);

        /**
         * These getters read single fields under the read lock, so they see values written under
         * the write lock.
         */
        public String getId() {
                _readLock.lock();
                try {
                        return _id;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getServerId() {
                _readLock.lock();
                try {
                        return _serverId;
                } finally {
                        _readLock.unlock();
                }
        }

        @Override
        public long getDownloadSize() {
                _readLock.lock();
                try {
                        return _downloadSize;
                } finally {
                        _readLock.unlock();
                }
        }

        public long getUncompressedSize() {
                _readLock.lock();
                try {
                        return _uncompressedSize;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getMd5() {
                _readLock.lock();
                try {
                        return _md5;
                } finally {
                        _readLock.unlock();
                }
        }

        public Folio getFolio() {
                return _getFolio();
        }

        /**
         * The folio is loaded once per instance. The AtomicBoolean doubles as the monitor, so
         * concurrent first callers wait for a single load. A failed query is tried again on the
         * next call.
         */
        protected Folio _getFolio() {
                Folio ret = null;

                // Load the persisted folio from the database only once
                synchronized (_haveLoadedFolio) {
                        // The flag is set as the query starts, so a caller waiting on the monitor
                        // finds it set and goes straight to the read below.
                        if (_haveLoadedFolio.getAndSet(true) == false) {
                                try {       // Attempt to load the ormlite version, which may still be null if
                                        // the part has no associated parent
                                        if (_folio != null) {
                                                // A folio id with no row yields null, which unlinks
                                                // the part in memory.
                                                _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                                        }
                                } catch (SQLException sql) {
                                        DpsLog.e(DpsLogCategory.DOWNLOAD, sql,
                                                        "Database exception when getting folio, folioId = %s",
                                                        _folio.getLocalStorageId());
                                        _haveLoadedFolio.set(false);
                                }
                        }
                }

                _readLock.lock();
                try {
                        ret = _folio;
                } finally {
                        _readLock.unlock();
                }

                return ret;
        }

        public Section getSection() {
                return _getSection();
        }

        /**
         * Same once-per-instance load as _getFolio, with its own flag, so a failed section query
         * is retried on the next call without touching the folio load.
         */
        protected Section _getSection() {
                Section ret = null;

                // Load the persisted section from the database only once
                synchronized (_haveLoadedSection) {
                        if (_haveLoadedSection.getAndSet(true) == false) {
                                try {       // Attempt to load the ormlite version, which may still be null if
                                        // the part has no associated section
                                        if (_section != null) {
                                                _section = Section.getDao().queryForId(_section.getLocalStorageId());
                                        }
                                } catch (SQLException sql) {
                                        DpsLog.e(DpsLogCategory.DOWNLOAD, sql,
                                                        "Database exception when getting section, folioId = %s",
                                                        _folio.getLocalStorageId());
                                        _haveLoadedSection.set(false);

                                }
                        }
                }

                _readLock.lock();
                try {
                        ret = _section;
                } finally {
                        _readLock.unlock();
                }

                return ret;
        }

        public DownloadPriority getDownloadPriority() {
                _readLock.lock();
                try {
                        return _downloadPriority;
                } finally {
                        _readLock.unlock();
                }
        }


        /**
         * Removes this part from the database and deletes its local files.
         */
        public void delete() throws SQLException {
                // Collects the temp file and root that exist, then removes the row while holding
                // the write lock. The files are deleted only after unlocking. If unpersist throws,
                // the error is logged and rethrown and no file is deleted.
                File[] files = null;
                ArrayList<File> fileList = new ArrayList<File>(2);

                _writeLock.lock();
                try {
                        if (_tempFile != null && _tempFile.exists()) {
                                fileList.add(_tempFile);
                        }
                        if (_root != null && _root.exists()) {
                                fileList.add(_root);
                        }

                        try {
                                unpersist();

                        } catch (SQLException e) {
                                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
                                throw e;
                        }
                } finally {
                        _writeLock.unlock();
                }

                files = new File[fileList.size()];
                files = fileList.toArray(files);

                // Attempt to delete the files only after the database transaction has completed
                for (File file : files) {
                        _fileUtils.recursiveDelete(file, null);
                }
        }

        /**
         * Orders by download priority, greatest enum ordinal first, because the other part's
         * priority is compared against this one. For example, this part at ordinal 2 and the other
         * at 0 gives 0 - 2 = -2, so this part sorts first. A null other or null other priority
         * gives 1, or 0 if this priority is also null. A null priority here against a set one
         * gives -1.
         */
        @Override
        public int compareTo(FolioPart<?> otherFolioPart) {

                if (otherFolioPart == null || otherFolioPart.getDownloadPriority() == null) {
                        return (_downloadPriority == null) ? 0 : 1;       // No priority for either is the same
                }

                return (_downloadPriority == null) ? -1 : otherFolioPart.getDownloadPriority().compareTo(_downloadPriority);
        }

        /**
         * A key is accepted if the inherited check accepts it or the part's section accepts it, so
         * a section's key can also modify its parts.
         */
        @Override
        public boolean validateKey(ModificationKey key) {
                boolean result = false;

                _readLock.lock();
                try {
                        result = (super.validateKey(key) ||
                                        (_getSection() != null && _getSection().validateKey(key)));
                } finally {
                        _readLock.unlock();
                }

                return result;
        }

        /**
         * Takes the part out of oldSection unless that is still the current section; a null
         * oldSection skips this. Then adds the part to the current section's parts map if it is
         * not already there.
         */
        protected void updateSectionParts(Section oldSection) {

                if (oldSection != null && oldSection != _getSection()) {
                        oldSection.removePart(this);
                }

                if (_getSection() != null && !_getSection().getPartsMap().containsValue(this)) {
                        _getSection().addPart(this);
                }
        }


        public boolean isReadyToBeParsed() {
                return _readyToBeParsed;
        }


        public void setReadyToBeParsed(boolean readyToBeParsed) {
                _readyToBeParsed = readyToBeParsed;
        }
}
