/*
 * Keeps one library issue as a database row whose fields are merged from server descriptors,
 * together with its sections, parts and reading-ordered articles in signaling collections. Those
 * collections are filled from the database on first access. Writers pass a modification key and
 * change fields under the inherited write lock through change(). They then release the lock and
 * dispatch the collected property changes, followed by recalculated flags such as canPurchase and
 * isCompatible. Part merging, persistence and reset run outside the folio lock and walk copies of
 * the sections and parts taken under the _parts monitor. A change of binding re-sorts the articles
 * and fires their reorder signal.
 */
package com.evlaria.vector.free01.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.model.vo.SectionDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.signal.collection.SignalingArrayList;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.ModificationKey;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * One issue of the library, stored in the "folio" table. Its sections and parts (articles and
 * other parts) are stored in their own tables and are loaded on first access. Setters need the
 * folio's modificationKey or the LibraryModel's, since the library operations update folios with
 * their own key.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {
        /**
         * Filled by static injection, which must run before getDao is first called.
         */
        @Inject
        static PersistenceManager _persistenceManager;
        /**
         * Shared by every Folio instance. It is created on the first getDao call, and later calls
         * return the same DAO.
         */
        static Dao<Folio, String> _dao = null;

        /**
         * Instance members filled by injection. validateKey consults _libraryModel, _folioFactory
         * builds new sections and parts, reset uses _fileUtils to delete content, and
         * getInstantViewingPath reads the exploded content endpoint from _settingsService.
         */
        @Inject
        LibraryModel _libraryModel;
        @Inject
        FolioFactory _folioFactory;
        @Inject
        FileUtils _fileUtils;
        @Inject
        SettingsService _settingsService;

        public static Dao<Folio, String> getDao() throws SQLException {
                if (_dao == null) {
                        _dao = _persistenceManager.createDao(Folio.class);
                }
                return _dao;
        }

        /**
         * Columns mapped by ORMLite. applyFields fills most of them from a FolioDescriptor.
         * isViewable, isInstantViewable, downloadEntitlementType and scrollPosition are changed
         * only by their own setters and by reset.
         */
        @DatabaseField(columnName = "id")
        protected String _id = null;
        @DatabaseField(columnName = "productId")
        protected String _productId = null;
        @DatabaseField(columnName = "issueId")
        protected String _issueId = null;
        @DatabaseField(columnName = "magazineTitle")
        protected String _magazineTitle = null;
        @DatabaseField(columnName = "folioNumber")
        protected String _folioNumber = null;
        @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
        protected String _description = null;
        @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
        protected String _storeDescription = null;
        @DatabaseField(columnName = "filter")
        protected String _filter = null;
        @DatabaseField(columnName = "subpath")
        protected String _subpath = null;
        @DatabaseField(columnName = "date")
        protected Date _date = null;
        @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
        protected Version _formatVersion = null;
        @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
        protected Version _targetViewerVersion = null;
        @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
        protected TargetDimension _targetDimensions = null;
        @DatabaseField(columnName = "orientation")
        protected SupportedOrientations _orientation = null;
        @DatabaseField(columnName = "isRightBinding")
        protected boolean _isRightBinding = false;
        @DatabaseField(columnName = "downloadSize")
        protected long _downloadSize = -1;
        @DatabaseField(columnName = "isFree")
        protected boolean _isFree = false;
        @DatabaseField(columnName = "isViewable")
        protected boolean _isViewable = false;
        @DatabaseField(columnName = "isInstantViewable")
        protected boolean _isInstantViewable = false;
        @DatabaseField(columnName = "price")
        protected String _price = null;
        @DatabaseField(columnName = "priceAmountMicros")
        protected String _priceAmountMicros = null;
        @DatabaseField(columnName = "priceCurrencyCode")
        protected String _priceCurrencyCode = null;
        @DatabaseField(columnName = "entitlementType")
        protected String _entitlementType = null;
        @DatabaseField(columnName = "downloadEntitlementType")
        protected String _downloadEntitlementType = null;
        @DatabaseField(columnName = "subscriberId")
        protected String _subscriberId = null;
        @DatabaseField(columnName = "subscriberType")
        protected String _subscriberType = null;
        @DatabaseField(columnName = "portraitPreviewVersion")
        protected int _portraitPreviewVersion = -1;
        @DatabaseField(columnName = "landscapePreviewVersion")
        protected int _landscapePreviewVersion = -1;
        /**
         * Stored serialized and starting at BEGINNING. setScrollPosition changes it without a key
         * and without the PropertyChange list, so no changed signal reports it.
         */
        @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
        protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

        /**
         * Runtime only: set by the folio view when HTML articles are scaled to fill the screen.
         */
        private Dimension _scaleHtmlArticlesToFillDimension = null;

        /**
         * False for rows loaded by ORMLite until the sections and parts have been queried.
         */
        private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
        /**
         * Sections by name, parts by id. The articles are also kept in reading order: by index,
         * reversed for a right-bound folio.
         */
        private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
        /**
         * _parts also serves as the monitor for all three collections. Every write to _sections,
         * _parts or _articles in this class synchronizes on it, and so do the snapshot copies.
         */
        private final SignalingHashMap<String, FolioPart> _parts = new SignalingHashMap<String, FolioPart>();
        /**
         * Holds Article parts only. addPart keeps the list sorted by ArticleComparatorByIndex for
         * the current binding, and updateWith re-sorts it when the binding flips.
         */
        private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

        /**
         * Created in postConstruct, so it is null until that has run.
         */
        private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

        Folio() {
                // ORMLite only
        }

        /**
         * Builds a new folio with its sections and parts from the descriptor. A part whose
         * descriptor has an index is an Article, any other is an OtherFolioPart. The default
         * section "" always exists.
         */
        Folio(FolioDescriptor folioDescriptor, FolioFactory folioFactory) {
                super(NEW_INSTANCE);
                // Marked loaded first, so the getSections and getPartsMap calls inside
                // updatePartsWith do not query the database for a folio that has no stored rows
                // yet.
                _haveLoadedParts.set(true);
                _folioFactory = folioFactory;
                // A null root in the descriptor keeps whatever root the superclass set.
                if (folioDescriptor.root != null) {
                        _root = folioDescriptor.root;
                }
                // The collected changes are discarded here and no signal is dispatched during
                // construction.
                applyFields(folioDescriptor, new ArrayList<PropertyChange<Folio>>());
                // Called with a null key. If the descriptor is updateOnly, nothing is created
                // here, and only the default section below is added.
                updatePartsWith(null, folioDescriptor);
                // Guarantees the default section even when no descriptor or part names it. Parts
                // without a section name are filed under it.
                if (!_sections.containsKey("")) {
                        createSection("");
                }
        }

        @Override
        public void postConstruct() {
                // The cache entry and the inherited setup run before the scroll signal exists.
                // setScrollPosition called before this returns would dispatch on a null signal.
                addToCache(Folio.class);
                super.postConstruct();
                _scrollPositionChangedSignal = _signalFactory.createSignal();
        }

        /**
         * Merges every non-null field of the descriptor ("" clears a text field) and, unless the
         * descriptor is updateOnly, its part lists: new sections and parts are created, and parts
         * missing from a non-empty list are marked for deletion. Existing parts are updated.
         * Returns true if anything changed.
         */
        public boolean updateWith(ModificationKey key, FolioDescriptor folioDescriptor) {
                // Checked before any lock is taken, so a rejected key leaves the folio untouched.
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
                Queue<Object> oldValues;
                boolean bindingChanged;

                _writeLock.lock();
                try {
                        // Calculated flags are sampled under the same lock as the field changes,
                        // so dispatchChanges can compare their values before and after.
                        oldValues = getCalculatedPropertyValues();
                        boolean wasRightBinding = _isRightBinding;
                        applyFields(folioDescriptor, changes);
                        // The binding is compared before and after, so the articles are re-sorted
                        // only when it flips.
                        bindingChanged = wasRightBinding != _isRightBinding;
                } finally {
                        _writeLock.unlock();
                }

                if (bindingChanged) {
                        // Sorted under the _parts monitor like every other write to _articles,
                        // using the already updated binding. For example, indices 1, 2, 3 become
                        // 3, 2, 1 when the folio turns right-bound. The reorder signal then
                        // receives a copy of the list.
                        synchronized (_parts) {
                                Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));
                        }
                        ((SignalFactory.SignalImpl<List<Article>>) _articles.getReorderSignal()).dispatch(new ArrayList<Article>(_articles));
                }

                // Sections and parts are merged after the write lock is released. Their own
                // updates happen there, before the folio's collected changes are dispatched.
                boolean partsChanged = updatePartsWith(key, folioDescriptor);
                dispatchChanges(changes, oldValues);
                // True when a folio field changed or when any section or part was updated, created
                // or marked for deletion.
                return partsChanged || !changes.isEmpty();
        }

        /**
         * Runs with the write lock held by updateWith, or from the constructor before the folio is
         * shared. Each field passes through change(), which returns the value to store and
         * collects any difference into changes.
         */
        private void applyFields(FolioDescriptor fd, List<PropertyChange<Folio>> changes) {
                _id = change(changes, "id", _id, fd.id);
                _productId = change(changes, "productId", _productId, fd.productId);
                _issueId = change(changes, "issueId", _issueId, fd.issueId);
                _magazineTitle = change(changes, "magazineTitle", _magazineTitle, fd.magazineTitle);
                _folioNumber = change(changes, "folioNumber", _folioNumber, fd.folioNumber);
                _description = change(changes, "description", _description, fd.description);
                _storeDescription = change(changes, "storeDescription", _storeDescription, fd.storeDescription);
                _filter = change(changes, "filter", _filter, fd.filter);
                _subpath = change(changes, "subpath", _subpath, fd.subpath);
                _date = change(changes, "date", _date, fd.date);
                _formatVersion = change(changes, "formatVersion", _formatVersion, fd.formatVersion);
                _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, fd.targetViewerVersion);
                _targetDimensions = change(changes, "targetDimensions", _targetDimensions, fd.targetDimensions);
                _orientation = change(changes, "orientation", _orientation, fd.orientation);
                _isRightBinding = change(changes, "isRightBinding", _isRightBinding, fd.isRightBinding);
                _downloadSize = change(changes, "downloadSize", _downloadSize, fd.downloadSize);
                _isFree = change(changes, "isFree", _isFree, fd.isFree);
                _price = change(changes, "price", _price, fd.price);
                _priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, fd.priceAmountMicros);
                _priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, fd.priceCurrencyCode);
                _entitlementType = change(changes, "entitlementType", _entitlementType, fd.entitlementType);
                _subscriberId = change(changes, "subscriberId", _subscriberId, fd.subscriberId);
                _subscriberType = change(changes, "subscriberType", _subscriberType, fd.subscriberType);
                // The descriptor's serverVersion goes into the inherited _currentServerVersion
                // field.
                _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, fd.serverVersion);
                _portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, fd.portraitPreviewVersion);
                _landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, fd.landscapePreviewVersion);
        }

        /**
         * Runs without the folio lock held, because the parts take their own locks. A section
         * created while a download runs is queued on that download.
         */
        private boolean updatePartsWith(ModificationKey key, FolioDescriptor fd) {
                boolean changed = false;
                List<Section> newSections = new ArrayList<Section>();

                // Sections are handled first, so parts below find any section the descriptor lists
                // already in the map. A part naming an unlisted section gets one created on the
                // spot.
                for (SectionDescriptor sectionDescriptor : fd.sectionDescriptors) {
                        Section section = getSections().get(sectionDescriptor.name);
                        if (section != null) {
                                // updateWith stands left of ||, so it runs for every section even
                                // after changed is already true. The same holds for parts below.
                                changed = section.updateWith(key, sectionDescriptor) || changed;
                        } else if (!fd.updateOnly) {
                                newSections.add(createSection(sectionDescriptor));
                        }
                }

                // Ids listed by this descriptor. Parts outside this set are candidates for
                // deletion below.
                Set<String> partIds = new HashSet<String>();
                for (ArticleDescriptor articleDescriptor : fd.articleDescriptors) {
                        partIds.add(articleDescriptor.id);
                        FolioPart<?> part = getPartsMap().get(articleDescriptor.id);
                        if (part != null) {
                                changed = part.updateWith(key, articleDescriptor) || changed;
                        } else if (!fd.updateOnly) {
                                // A part without a section name goes to the default section "".
                                String sectionName = (articleDescriptor.section == null) ? "" : articleDescriptor.section;
                                if (!getSections().containsKey(sectionName)) {
                                        newSections.add(createSection(sectionName));
                                }
                                // A null index marks a non-article part. An Article is placed into
                                // _articles in reading order by addPart.
                                addPart((articleDescriptor.index == null)
                                                ? _folioFactory.createOtherFolioPart(articleDescriptor, this)
                                                : _folioFactory.createArticle(articleDescriptor, this));
                                changed = true;
                        }
                }

                // Example: stored parts a, b and c, with a descriptor listing a and c, mark b for
                // deletion unless its server version is -1. Without the isEmpty check, an empty
                // list would mark every such part.
                if (!fd.updateOnly && !fd.articleDescriptors.isEmpty()) {
                        for (FolioPart<?> part : getPartsSnapshot()) {
                                if (!partIds.contains(part.getId()) && part.getCurrentServerVersion() != -1) {
                                        part.markForDeletion(key);
                                        changed = true;
                                }
                        }
                }

                // Only sections created in this call are handed to a running BaseFolioDownload.
                // Updated sections and any other operation type are left alone.
                Operation<?> operation = getCurrentStateChangingOperation();
                if (operation instanceof BaseFolioDownload) {
                        for (Section section : newSections) {
                                ((BaseFolioDownload<?>) operation).addSection(section);
                        }
                }
                // New sections count as a change even when no part came with them.
                return changed || !newSections.isEmpty();
        }

        /**
         * Builds a descriptor holding only the name. It is used for the default section and for
         * sections that only a part names.
         */
        private Section createSection(String name) {
                SectionDescriptor sectionDescriptor = new SectionDescriptor();
                sectionDescriptor.name = name;
                return createSection(sectionDescriptor);
        }

        private Section createSection(SectionDescriptor sectionDescriptor) {
                Section section = _folioFactory.createSection(sectionDescriptor, this);
                // A section with the same name replaces the previous map entry.
                synchronized (_parts) {
                        _sections.put(section.getName(), section);
                }
                return section;
        }

        /**
         * Queries the stored sections and parts of a loaded folio once, and puts each part into
         * its section.
         */
        void loadParts() {
                // Synchronizing on the flag makes a concurrent first access wait until loading
                // finishes. getAndSet lets only the first caller run the queries.
                synchronized (_haveLoadedParts) {
                        if (!_haveLoadedParts.getAndSet(true)) {
                                try {
                                        // Rows are matched on the folioId foreign column.
                                        // associateFolio links each loaded section back to this
                                        // instance.
                                        for (Section section : Section.getDao().queryForEq("folioId", this)) {
                                                section.associateFolio(this);
                                                synchronized (_parts) {
                                                        _sections.put(section.getName(), section);
                                                }
                                        }
                                        List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                                        // Articles and other parts live in separate tables and are
                                        // merged into one list before being added.
                                        parts.addAll(Article.getDao().queryForEq("folioId", this));
                                        parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
                                        for (FolioPart<?> part : parts) {
                                                addPart(part);
                                                part.updateSectionParts(null);
                                        }
                                } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of [%s]", this);
                                        // Clearing the flag lets the next accessor run the queries
                                        // again.
                                        _haveLoadedParts.set(false);
                                }
                        }
                }
        }

        /**
         * Keyed by part id, so a part replaced by a new one with the same id keeps its place.
         */
        void addPart(FolioPart<?> part) {
                String id = part.getId();
                synchronized (_parts) {
                        _parts.put(id, part);
                        // The contains check keeps an article from being listed twice when addPart
                        // is called again for it.
                        if (part instanceof Article && !_articles.contains(part)) {
                                // Linear scan to the first article that sorts after the new one,
                                // so an equal index goes after the existing ones. For example,
                                // indices 1, 3, 5 with a new 4 give position 2. Right-bound, 5, 3,
                                // 1 with a new 4 give position 1, which yields 5, 4, 3, 1.
                                ArticleComparatorByIndex comparator = new ArticleComparatorByIndex(isRightBinding());
                                int position = 0;
                                while (position < _articles.size() && comparator.compare(_articles.get(position), (Article) part) <= 0) {
                                        position++;
                                }
                                _articles.add(position, (Article) part);
                        }
                }
        }

        /**
         * The map entry is removed only if it still holds this very part.
         */
        void removePart(FolioPart<?> part) {
                String id = part.getId();
                synchronized (_parts) {
                        // Identity check: a stale part whose id now maps to a newer object does
                        // not remove that newer object.
                        if (_parts.get(id) == part) {
                                _parts.remove(id);
                        }
                        _articles.remove(part);
                }
        }

        private List<FolioPart<?>> getPartsSnapshot() {
                // Loads parts first and copies under the _parts monitor. Callers can then iterate
                // the copy without holding the monitor while parts are added or removed.
                loadParts();
                synchronized (_parts) {
                        List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
                        for (FolioPart part : _parts.values()) {
                                parts.add(part);
                        }
                        return parts;
                }
        }

        private List<Section> getSectionsSnapshot() {
                // Same pattern as getPartsSnapshot, but for sections.
                loadParts();
                synchronized (_parts) {
                        return new ArrayList<Section>(_sections.values());
                }
        }

        /**
         * Returns the live map after loading, not a copy.
         */
        public SignalingHashMap<String, FolioPart> getPartsMap() {
                loadParts();
                return _parts;
        }

        /**
         * Returns the live, sorted list after loading, not a copy.
         */
        public SignalingArrayList<Article> getArticles() {
                loadParts();
                return _articles;
        }

        /**
         * Returns the live map after loading, not a copy.
         */
        public SignalingMap<String, Section> getSections() {
                loadParts();
                return _sections;
        }

        /**
         * Saves the folio, then its sections and parts. Each writes only if it has unsaved
         * changes.
         */
        @Override
        public void persist() throws SQLException {
                // The folio row is written first, then sections, then parts. An SQLException stops
                // the loop and leaves the remaining items unwritten.
                super.persist();
                for (Section section : getSectionsSnapshot()) {
                        section.persist();
                }
                for (FolioPart<?> part : getPartsSnapshot()) {
                        part.persist();
                }
        }

        /**
         * Deletes the folio row together with its sections and parts.
         */
        @Override
        public void unpersist() throws SQLException {
                // The folio row is deleted first, then each section and part. An SQLException
                // stops the remaining deletes.
                super.unpersist();
                for (Section section : getSectionsSnapshot()) {
                        section.unpersist();
                }
                for (FolioPart<?> part : getPartsSnapshot()) {
                        part.unpersist();
                }
        }

        /**
         * Back to the not-downloaded state: the content folder is deleted, and the folio, its
         * sections and parts are marked not installed with installed version -1. The folio is no
         * longer viewable.
         */
        public void reset(ModificationKey key) {
                // Checked before the root is read or anything is changed.
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                // The root is read before any change, so the folder deleted later is the one this
                // folio used.
                File root = getRoot();
                List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
                Queue<Object> oldValues;

                // Folio fields change under the write lock. Sections and parts are reset
                // afterwards, outside it, through their own setters with the same key.
                _writeLock.lock();
                try {
                        oldValues = getCalculatedPropertyValues();
                        _isInstalled = change(changes, "isInstalled", _isInstalled, false);
                        _installedVersion = change(changes, "installedVersion", _installedVersion, -1);
                        _isViewable = change(changes, "isViewable", _isViewable, false);
                } finally {
                        _writeLock.unlock();
                }

                for (Section section : getSectionsSnapshot()) {
                        section.setInstalled(key, false);
                        section.setInstalledVersion(key, -1);
                }
                for (FolioPart<?> part : getPartsSnapshot()) {
                        part.setInstalled(key, false);
                        part.setInstalledVersion(key, -1);
                }
                // The folder is deleted only after every section and part is marked not installed.
                // The folio's changes are dispatched last.
                _fileUtils.recursiveDelete(root, null);

                dispatchChanges(changes, oldValues);
        }

        public void setViewable(ModificationKey key, boolean viewable) {
                // Both public flag setters go through setFlag, which picks the field by name.
                setFlag(key, "isViewable", viewable);
        }

        public void setInstantViewable(ModificationKey key, boolean instantViewable) {
                setFlag(key, "isInstantViewable", instantViewable);
        }

        /**
         * Any name other than "isViewable" updates _isInstantViewable. The name also labels the
         * recorded PropertyChange.
         */
        private void setFlag(ModificationKey key, String name, boolean value) {
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
                Queue<Object> oldValues;

                _writeLock.lock();
                try {
                        oldValues = getCalculatedPropertyValues();
                        if (name.equals("isViewable")) {
                                _isViewable = change(changes, name, _isViewable, value);
                        } else {
                                _isInstantViewable = change(changes, name, _isInstantViewable, value);
                        }
                } finally {
                        _writeLock.unlock();
                }
                dispatchChanges(changes, oldValues);
        }

        /**
         * Records the entitlement type that the download was made under, for analytics.
         */
        public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
                Queue<Object> oldValues;

                _writeLock.lock();
                try {
                        oldValues = getCalculatedPropertyValues();
                        // Recorded like the other fields, so listeners see a PropertyChange named
                        // downloadEntitlementType.
                        _downloadEntitlementType = change(changes, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
                } finally {
                        _writeLock.unlock();
                }
                dispatchChanges(changes, oldValues);
        }

        /**
         * Marks the folio unsaved and dispatches the changes, followed by the calculated ones, once
         * the lock is released.
         */
        private void dispatchChanges(List<PropertyChange<Folio>> changes, Queue<Object> oldValues) {
                // With no field changes, nothing is dispatched and the calculated values sampled
                // earlier are dropped. Calculated changes follow the field changes in the
                // dispatched list.
                if (!changes.isEmpty()) {
                        _persisted.set(false);
                        changes.addAll(getCalculatedChanges(oldValues));
                        _changedSignal.dispatch(changes);
                }
        }

        /**
         * The scroll position needs no key. The message carries the sender, so a view can tell its
         * own scrolling apart. forceSignal dispatches even when the position is unchanged.
         */
        public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceSignal) {
                ScrollPosition oldPosition;
                _writeLock.lock();
                try {
                        oldPosition = _scrollPosition;
                        // equals is called on the argument, so a null scrollPosition throws
                        // NullPointerException. An equal position leaves both the field and the
                        // persisted flag unchanged.
                        if (!scrollPosition.equals(oldPosition)) {
                                _scrollPosition = scrollPosition;
                                _persisted.set(false);
                        }
                } finally {
                        _writeLock.unlock();
                }
                // Dispatched after the lock is released. With forceSignal, the old and new
                // positions in the message can be equal.
                if (forceSignal || !scrollPosition.equals(oldPosition)) {
                        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
                }
        }

        /**
         * Read under the read lock, pairing with the write lock taken by setScrollPosition.
         */
        public ScrollPosition getScrollPosition() {
                _readLock.lock();
                try {
                        return _scrollPosition;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * Null until postConstruct has run.
         */
        public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
                return _scrollPositionChangedSignal;
        }

        public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
                _scaleHtmlArticlesToFillDimension = dimension;
        }

        /**
         * canPurchase and isCompatible are calculated too, and follow the three of ContentImpl in
         * this order.
         */
        @Override
        protected Queue<Object> getCalculatedPropertyValues() {
                // The two values are appended after the superclass's own, and getCalculatedChanges
                // must remove them in this same order.
                Queue<Object> oldValues = super.getCalculatedPropertyValues();
                oldValues.add(canPurchase());
                oldValues.add(isCompatible());
                return oldValues;
        }

        @Override
        protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
                List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
                // super.getCalculatedChanges has already removed its own values, so the next entry
                // is canPurchase's and then isCompatible's. Each change carries the sampled old
                // value and a freshly computed new one.
                Object oldValue = oldValues.remove();
                if ((boolean) oldValue != canPurchase()) {
                        changes.add(new PropertyChange<Folio>(this, "canPurchase", oldValue, canPurchase()));
                }
                oldValue = oldValues.remove();
                if ((boolean) oldValue != isCompatible()) {
                        changes.add(new PropertyChange<Folio>(this, "isCompatible", oldValue, isCompatible()));
                }
                return changes;
        }

        /**
         * Downloading also needs a viewer recent enough for the folio, and the folio must be free
         * or entitled.
         */
        @Override
        public boolean canDownload() {
                // Example: a compatible folio that is not free and has an empty entitlement type
                // cannot be downloaded until it gains an entitlement or becomes free.
                return super.canDownload() && isCompatible() && (isFree() || !Strings.isNullOrEmpty(getEntitlementType()));
        }

        /**
         * A priced, not entitled, not installed folio with no state-changing operation.
         */
        public boolean canPurchase() {
                // The operation check runs before the read lock is taken, and the remaining fields
                // are then read together under it. Example: a folio with a product id and price,
                // no entitlement, not free and not installed can be bought only while a new
                // state-changing operation is allowed.
                boolean allowed = isNewStateChangingOperationAllowed();
                _readLock.lock();
                try {
                        return allowed && !_isFree && !_isInstalled && !Strings.isNullOrEmpty(_productId)
                                        && !Strings.isNullOrEmpty(_price) && Strings.isNullOrEmpty(_entitlementType);
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * A folio without a target viewer version is taken as compatible.
         */
        public boolean isCompatible() {
                Version target = getTargetViewerVersion();
                // Compares against the running viewer's version. A target equal to or older than
                // VIEWER_VERSION is compatible, and a newer target is not.
                return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
        }

        public boolean isDownloading() {
                // True only while the current state-changing operation is a BaseFolioDownload. Any
                // other operation, or none, gives false.
                return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
        }

        /**
         * A stage folio is one with a subpath.
         */
        public boolean isStage() {
                // Both null and "" count as no subpath.
                return !Strings.isNullOrEmpty(getSubpath());
        }

        /**
         * Sum of the parts' known uncompressed sizes.
         */
        public long calculateUncompressedSize() {
                long size = 0;
                for (FolioPart<?> part : getPartsSnapshot()) {
                        // Sizes of zero or below are skipped rather than added. Example: parts of
                        // 100, -1 and 250 give 350.
                        if (part.getUncompressedSize() > 0) {
                                size += part.getUncompressedSize();
                        }
                }
                return size;
        }

        /**
         * Maps a local asset path inside an article root to its remote copy on the exploded
         * content service. Null when no article holds the path or no service is configured.
         */
        public String getInstantViewingPath(String path) {
                // A missing or empty setting returns null before any article is scanned.
                String service = _settingsService.getString("Endpoints/ExplodedContentService");
                if (Strings.isNullOrEmpty(service)) {
                        return null;
                }
                // Articles are scanned in reading order, and the first whose root prefixes the
                // path wins.
                for (Article article : getArticles()) {
                        // The separator is appended so an article folder whose name prefixes
                        // another's, such as a1 and a10, does not match. Example: root /r/a1 and
                        // path /r/a1/img/x.png give the service's articles/ path plus the server
                        // id, ";version=" and the server version, then /resources/img/x.png.
                        String articleRoot = article.getRoot().getAbsolutePath() + File.separator;
                        if (path.startsWith(articleRoot)) {
                                return UriUtils.combinePathParts(service, "articles/") + article.getServerId() + ";version="
                                                + article.getCurrentServerVersion() + "/resources/" + path.substring(articleRoot.length());
                        }
                }
                return null;
        }

        /**
         * Accepts the folio's own key or the LibraryModel's.
         */
        @Override
        public boolean validateKey(ModificationKey key) {
                // The folio's own key is tried first. The library model is asked only when that
                // check fails.
                return super.validateKey(key) || _libraryModel.validateKey(key);
        }

        @Override
        protected Dao<Folio, String> getInternalDao() throws SQLException {
                // Gives the superclass the shared static DAO.
                return getDao();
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

        public String getId() {
                _readLock.lock();
                try {
                        return _id;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getProductId() {
                _readLock.lock();
                try {
                        return _productId;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getIssueId() {
                _readLock.lock();
                try {
                        return _issueId;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getMagazineTitle() {
                _readLock.lock();
                try {
                        return _magazineTitle;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getFolioNumber() {
                _readLock.lock();
                try {
                        return _folioNumber;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getDescription() {
                _readLock.lock();
                try {
                        return _description;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getStoreDescription() {
                _readLock.lock();
                try {
                        return _storeDescription;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getFilter() {
                _readLock.lock();
                try {
                        return _filter;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * Private because only isStage reads it.
         */
        private String getSubpath() {
                _readLock.lock();
                try {
                        return _subpath;
                } finally {
                        _readLock.unlock();
                }
        }

        public Date getDate() {
                _readLock.lock();
                try {
                        return _date;
                } finally {
                        _readLock.unlock();
                }
        }

        public Version getFormatVersion() {
                _readLock.lock();
                try {
                        return _formatVersion;
                } finally {
                        _readLock.unlock();
                }
        }

        public Version getTargetViewerVersion() {
                _readLock.lock();
                try {
                        return _targetViewerVersion;
                } finally {
                        _readLock.unlock();
                }
        }

        public TargetDimension getTargetDimensions() {
                _readLock.lock();
                try {
                        return _targetDimensions;
                } finally {
                        _readLock.unlock();
                }
        }

        public SupportedOrientations getSupportedOrientations() {
                _readLock.lock();
                try {
                        return _orientation;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isRightBinding() {
                _readLock.lock();
                try {
                        return _isRightBinding;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isFree() {
                _readLock.lock();
                try {
                        return _isFree;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isViewable() {
                _readLock.lock();
                try {
                        return _isViewable;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isInstantViewable() {
                _readLock.lock();
                try {
                        return _isInstantViewable;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getPrice() {
                _readLock.lock();
                try {
                        return _price;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getPriceAmountMicros() {
                _readLock.lock();
                try {
                        return _priceAmountMicros;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getPriceCurrencyCode() {
                _readLock.lock();
                try {
                        return _priceCurrencyCode;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getEntitlementType() {
                _readLock.lock();
                try {
                        return _entitlementType;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getDownloadEntitlementType() {
                _readLock.lock();
                try {
                        return _downloadEntitlementType;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getSubscriberId() {
                _readLock.lock();
                try {
                        return _subscriberId;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getSubscriberType() {
                _readLock.lock();
                try {
                        return _subscriberType;
                } finally {
                        _readLock.unlock();
                }
        }

        public int getPortraitPreviewVersion() {
                _readLock.lock();
                try {
                        return _portraitPreviewVersion;
                } finally {
                        _readLock.unlock();
                }
        }

        public int getLandscapePreviewVersion() {
                _readLock.lock();
                try {
                        return _landscapePreviewVersion;
                } finally {
                        _readLock.unlock();
                }
        }

        @Override
        public String toString() {
                // Goes through getId and so takes the read lock. It shows null for a folio whose
                // id has not been set.
                return "[Folio " + getId() + "]";
        }

        /**
         * Orders articles by index, reversed for a right-bound folio.
         */
        public static class ArticleComparatorByIndex implements Comparator<Article> {
                /**
                 * Fixed at construction, so a comparator must be rebuilt when the binding changes,
                 * as updateWith and addPart do.
                 */
                private final boolean _rightBinding;

                public ArticleComparatorByIndex(boolean rightBinding) {
                        _rightBinding = rightBinding;
                }

                @Override
                public int compare(Article lhs, Article rhs) {
                        // Example: indices 2 and 7 give -1, or 1 when right-bound. Equal indices
                        // give 0 either way, so they keep their existing relative order in
                        // addPart.
                        int result = (lhs.getIndex() < rhs.getIndex()) ? -1 : ((lhs.getIndex() == rhs.getIndex()) ? 0 : 1);
                        return _rightBinding ? -result : result;
                }
        }
}
