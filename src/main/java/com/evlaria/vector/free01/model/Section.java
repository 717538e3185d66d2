package com.evlaria.vector.free01.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.vo.SectionDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of a folio's parts that is downloaded as one unit, stored in the "section" table.
 * The default section is named "". Setters accept the section's own key or its folio's.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section> {
        /**
         * Filled by static injection, which must run before getDao is first called.
         */
        @Inject
        static PersistenceManager _persistenceManager;
        static Dao<Section, String> _dao = null;

        public static Dao<Section, String> getDao() throws SQLException {
                if (_dao == null) {
                        _dao = _persistenceManager.createDao(Section.class);
                }
                return _dao;
        }

        @DatabaseField(columnName = "name")
        protected String _name = null;
        /**
         * Loaded rows hold an id-only folio until the first _getFolio call or associateFolio.
         */
        private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
        @DatabaseField(columnName = "folioId", foreign = true)
        protected Folio _folio = null;

        /**
         * Parts by id. The folio fills it for loaded sections.
         */
        private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

        Section() {
                // ORMLite only
        }

        Section(SectionDescriptor sectionDescriptor, Folio folio) {
                super(NEW_INSTANCE);
                _haveLoadedFolio.set(true);
                _folio = folio;
                _name = sectionDescriptor.name;
                _currentServerVersion = safeAssign(sectionDescriptor.serverVersion);
        }

        @Override
        public void postConstruct() {
                addToCache(Section.class);
                super.postConstruct();
        }

        /**
         * Takes the server version of the descriptor. Returns true if it changed.
         */
        boolean updateWith(ModificationKey key, SectionDescriptor sectionDescriptor) {
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
                Queue<Object> oldValues;

                _writeLock.lock();
                try {
                        oldValues = getCalculatedPropertyValues();
                        if (sectionDescriptor.serverVersion != null && _currentServerVersion != sectionDescriptor.serverVersion) {
                                changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, sectionDescriptor.serverVersion));
                                _currentServerVersion = sectionDescriptor.serverVersion;
                                _persisted.set(false);
                        }
                } finally {
                        _writeLock.unlock();
                }
                if (!changes.isEmpty()) {
                        changes.addAll(getCalculatedChanges(oldValues));
                        _changedSignal.dispatch(changes);
                }
                return !changes.isEmpty();
        }

        public String getName() {
                _readLock.lock();
                try {
                        return _name;
                } finally {
                        _readLock.unlock();
                }
        }

        public Folio getFolio() {
                return _getFolio();
        }

        /**
         * The folio is queried once per loaded instance, and again after a failed query, as
         * FolioPart does.
         */
        protected Folio _getFolio() {
                synchronized (_haveLoadedFolio) {
                        if (!_haveLoadedFolio.getAndSet(true)) {
                                try {
                                        _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                                } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s",
                                                        _folio.getLocalStorageId());
                                        _haveLoadedFolio.set(false);
                                }
                        }
                }

                _readLock.lock();
                try {
                        return _folio;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * Gives a loaded section its full folio in place of the id-only one. The stored folio id
         * stays the same.
         */
        public void associateFolio(Folio folio) {
                synchronized (_haveLoadedFolio) {
                        _writeLock.lock();
                        try {
                                _folio = folio;
                        } finally {
                                _writeLock.unlock();
                        }
                        _haveLoadedFolio.set(true);
                }
        }

        void addPart(FolioPart<?> part) {
                String id = part.getId();
                synchronized (_parts) {
                        _parts.put(id, part);
                }
        }

        /**
         * The entry is removed only if it still holds this very part.
         */
        void removePart(FolioPart<?> part) {
                String id = part.getId();
                synchronized (_parts) {
                        if (_parts.get(id) == part) {
                                _parts.remove(id);
                        }
                }
        }

        /**
         * Makes the folio load its parts first, so a section loaded on its own is filled.
         */
        public SignalingMap<String, FolioPart<?>> getPartsMap() {
                _getFolio().loadParts();
                return _parts;
        }

        /**
         * Sum of the parts' known download sizes.
         */
        @Override
        public long getDownloadSize() {
                long size = 0;
                SignalingMap<String, FolioPart<?>> partsMap = getPartsMap();
                List<FolioPart<?>> parts;
                synchronized (_parts) {
                        parts = new ArrayList<FolioPart<?>>(partsMap.values());
                }
                for (FolioPart<?> part : parts) {
                        if (part.getDownloadSize() > 0) {
                                size += part.getDownloadSize();
                        }
                }
                return size;
        }

        /**
         * Accepts the section's own key or its folio's.
         */
        @Override
        public boolean validateKey(ModificationKey key) {
                return super.validateKey(key) || _getFolio().validateKey(key);
        }

        /**
         * Sections queue by name, so the default section "" comes first.
         */
        @Override
        public int compareTo(Section other) {
                return getName().compareTo(other.getName());
        }

        @Override
        protected Dao<Section, String> getInternalDao() throws SQLException {
                return getDao();
        }

        @Override
        public String toString() {
                return "[Section " + getName() + "]";
        }
}
