/*
 * Concrete FolioPart with its own ORMLite table, the second table FolioPart.queryForId searches
 * after Article's. It is built from an ArticleDescriptor and a parent Folio. updateWith refreshes
 * it, applying only descriptor fields that are set and differ, recording each edit as a
 * PropertyChange and dispatching them after the write lock is released.
 * createArticleInstallationDescriptor turns it back into a descriptor. Its files live under a root
 * that defaults to a folder named by the part id inside the folio root, and in a priority tie it
 * sorts ahead of an Article.
 */
package com.evlaria.vector.free01.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.ArticleInstallationDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
        /**
         * Set by the static injection; getDao dereferences it the first time the DAO is needed.
         */
        @Inject
        static PersistenceManager _persistenceManager;
        /**
         * ORMLite - DAO object related to this class.
         */
        static Dao<OtherFolioPart, String> _dao = null;

        /**
         * Creates the DAO through the injected PersistenceManager on the first call and returns
         * the same instance afterwards.
         */
        public static Dao<OtherFolioPart, String> getDao() throws SQLException {
                if (_dao == null) {
                        _dao = _persistenceManager.createDao(OtherFolioPart.class);
                }
                return _dao;
        }

        /**
         * Used by ORMLite when loading rows and by the Dagger binding; the parent links stay
         * unloaded until first accessed.
         */
        OtherFolioPart() {
                // ORMLite only
        }

        /**
         * Create a new OtherFolioPart
         *
         * @param articleDescriptor
         */
        OtherFolioPart(ArticleDescriptor articleDescriptor,
                        Folio parentFolio) {
                // NEW_INSTANCE marks both parent links as loaded, so _getFolio and _getSection
                // return the objects set here without querying the database.
                super(NEW_INSTANCE);

                // The folio is assigned directly rather than through associateFolio, so this
                // constructor does not change the folio's parts map.
                _folio = parentFolio;
                _id = articleDescriptor.id;
                _serverId = articleDescriptor.serverId;
                _currentServerVersion = safeAssign(articleDescriptor.serverVersion);
                _downloadSize = safeAssign(articleDescriptor.downloadSize);
                _uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
                _md5 = articleDescriptor.md5;
                _downloadPriority = articleDescriptor.downloadPriority;

                // The section is looked up by name in the folio's sections map, with a fixed
                // fallback key when the descriptor names none, so parentFolio must be non-null.
                // Passing true makes updateSectionParts add this part to that section's parts map.
                // If the lookup finds nothing, associateSection returns early and the part has no
                // section.
                if (articleDescriptor.section != null) {
                        associateSection(_folio.getSections().get(articleDescriptor.section), true);
                } else {
                        associateSection(_folio.getSections().get(""), true);
                }
        }

        /**
         * Registers the instance in the cache keyed by OtherFolioPart before the inherited
         * post-construction step runs.
         */
        @Override
        public void postConstruct() {
                addToCache(OtherFolioPart.class);

                super.postConstruct();
        }

        /**
         * Copies each set descriptor field that differs from the current value, collecting one
         * PropertyChange per edit. For example, with _md5 "a" and a descriptor whose md5 is "b"
         * and whose other fields are null or equal, one md5 change is recorded, result is true and
         * _persisted is cleared. With every field null it returns false and dispatches nothing. A
         * descriptor with a different id throws before anything changes.
         */
        @Override
        public boolean updateWith(ModificationKey key, ArticleDescriptor articleDescriptor) {
                if (!validateKey(key)) {
                        throw new IllegalArgumentException(
                                        "You must have the modificationKey in order to modify this item");
                }

                Section oldSection = null;
                // The section, its name and the folio's sections map are read before the write
                // lock is taken.
                Section currentSection = _getSection();
                String currentSectionName = (currentSection == null) ? "" : currentSection.getName();
                SignalingMap<String, Section> sectionsMap = _getFolio().getSections();
                boolean result = false;
                List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
                Queue<Object> calculatedPropertyValues = null;

                _writeLock.lock();
                try {
                        // Snapshot taken before any field is edited. It is handed to
                        // getCalculatedChanges afterwards, whose results are appended when there
                        // was at least one edit.
                        calculatedPropertyValues = getCalculatedPropertyValues();
                        // ID Check first - can't update with a different ID
                        if (_id.equals(articleDescriptor.id)) {
                                // Strings and the priority are compared with equals, and a null
                                // current value counts as different.
                                if (articleDescriptor.serverId != null &&
                                                (_serverId == null || !_serverId.equals(articleDescriptor.serverId))) {
                                        changes.add(new PropertyChange(this, "serverId", _serverId, articleDescriptor.serverId));
                                        _serverId = articleDescriptor.serverId;
                                }
                                if (articleDescriptor.serverVersion != null &&
                                                _currentServerVersion != articleDescriptor.serverVersion) {
                                        changes.add(new PropertyChange(this, "currentServerVersion",
                                                        _currentServerVersion, articleDescriptor.serverVersion));
                                        _currentServerVersion = articleDescriptor.serverVersion;
                                }
                                if (articleDescriptor.downloadSize != null &&
                                                _downloadSize != articleDescriptor.downloadSize) {
                                        changes.add(new PropertyChange(this, "downloadSize",
                                                        _downloadSize, articleDescriptor.downloadSize));
                                        _downloadSize = articleDescriptor.downloadSize;
                                }
                                if (articleDescriptor.uncompressedSize != null &&
                                                _uncompressedSize != articleDescriptor.uncompressedSize) {
                                        changes.add(new PropertyChange(this, "uncompressedSize",
                                                        _uncompressedSize, articleDescriptor.uncompressedSize));
                                        _uncompressedSize = articleDescriptor.uncompressedSize;
                                }
                                if (articleDescriptor.md5 != null &&
                                                (_md5 == null || !_md5.equals(articleDescriptor.md5))) {
                                        changes.add(new PropertyChange(this, "md5", _md5, articleDescriptor.md5));
                                        _md5 = articleDescriptor.md5;
                                }
                                if (articleDescriptor.downloadPriority != null &&
                                                (_downloadPriority == null || !_downloadPriority.equals(articleDescriptor.downloadPriority))) {
                                        changes.add(new PropertyChange(this, "downloadPriority",
                                                        _downloadPriority, articleDescriptor.downloadPriority));
                                        _downloadPriority = articleDescriptor.downloadPriority;
                                }
                                // oldSection is kept so the finally block can take the part out of
                                // its former section's parts map.
                                if (articleDescriptor.section != null && !currentSectionName.equals(articleDescriptor.section)) {
                                        oldSection = currentSection;
                                        Section updatedSection = sectionsMap.get(articleDescriptor.section);
                                        associateSection(updatedSection, false);         // the old section is updated after the lock is released

                                        changes.add(new PropertyChange(this, "section", oldSection, updatedSection));
                                }
                        } else {
                                throw new IllegalArgumentException(
                                                "An Article cannot be updated with an ArticleDescriptor that has a different ID");
                        }

                        // The object is marked unpersisted and the calculated changes are appended
                        // only when something changed.
                        if (!changes.isEmpty()) {
                                result = true;
                                _persisted.set(false);
                                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
                        }

                } finally {
                        _writeLock.unlock();
                        // Runs after the write lock is released, even when an exception was
                        // thrown, so the section move and the change dispatch happen outside the
                        // lock.
                        if (oldSection != null) {
                                updateSectionParts(oldSection);
                        }

                        if (!changes.isEmpty()) {
                                _changedSignal.dispatch(changes);
                        }
                }

                return result;
        }


        /**
         * Copies the descriptor fields under the read lock. With includeInstallationData the root,
         * installed version, installed flag and local storage id are added; otherwise they keep
         * the descriptor's defaults. The section name is resolved before the lock and is null when
         * there is no section.
         */
        @Override
        public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationData) {
                ArticleInstallationDescriptor articleInstallationDescriptor = null;
                Section currentSection = _getSection();
                String section = (currentSection == null) ? null : currentSection.getName();

                _readLock.lock();
                try {
                        // Throws instead of returning a descriptor without an id, since updateWith
                        // matches parts by id.
                        if (_id == null) {
                                throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
                        }

                        articleInstallationDescriptor = new ArticleInstallationDescriptor();
                        articleInstallationDescriptor.id = _id;
                        articleInstallationDescriptor.serverId = _serverId;
                        articleInstallationDescriptor.serverVersion = _currentServerVersion;
                        articleInstallationDescriptor.downloadSize = _downloadSize;
                        articleInstallationDescriptor.uncompressedSize = _uncompressedSize;
                        articleInstallationDescriptor.md5 = _md5;
                        articleInstallationDescriptor.downloadPriority = _downloadPriority;
                        articleInstallationDescriptor.section = section;
                        if (includeInstallationData) {
                                articleInstallationDescriptor.root = _root;
                                articleInstallationDescriptor.installedVersion = _installedVersion;
                                articleInstallationDescriptor.isInstalled = _isInstalled;
                                articleInstallationDescriptor.localStorageId = _localStorageId;
                        }
                } finally {
                        _readLock.unlock();
                }

                return articleInstallationDescriptor;
        }

        /**
         * Lazily builds a default root from the folio root's absolute path, the separator and the
         * part id. For example, folio root /x/f1 and id p1 give /x/f1/p1. The null check is
         * repeated under the write lock, so a root set by another thread in between is kept.
         */
        @Override
        public File getRoot() {
                if (_root == null) {
                        File defaultRoot = new File(_getFolio().getRoot().getAbsolutePath() + File.separator + getId());
                        _writeLock.lock();
                        try {
                                if (_root == null) {
                                        _root = defaultRoot;
                                }
                        } finally {
                                _writeLock.unlock();
                        }
                }
                return _root;
        }

        /**
         * Replaces the root only for a key that validateKey accepts, the part's own or its
         * section's, and marks the part unpersisted.
         */
        public void setRoot(ModificationKey key, File archiveRoot) {
                if (!validateKey(key)) {
                        throw new IllegalArgumentException(
                                        "You must have the modificationKey in order to modify this item");
                }

                _writeLock.lock();
                try {
                        _root = archiveRoot;
                        _persisted.set(false);
                } finally {
                        _writeLock.unlock();
                }
        }

        /**
         * Supplies this table's DAO to the inherited persistence code.
         */
        @Override
        protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
                return getDao();
        }

        /**
         * Adds a tie-break to the priority order: when priorities compare equal and the other part
         * is an Article, this part sorts first (-1). Ties with another OtherFolioPart stay 0.
         */
        @Override
        public int compareTo(FolioPart<?> otherFolioPart) {
                int result = super.compareTo(otherFolioPart);

                if (result == 0 && otherFolioPart instanceof Article) {
                        result = -1;              // other folio parts are higher priority than articles
                }
                return result;
        }

        @Override
        public String toString() {
                return "[OtherFolioPart " + getId() + "]";
        }
}
