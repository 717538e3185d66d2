/*
 * Holds one article's metadata and reading state, guarded by inherited read and write locks. The
 * descriptor constructor and updateWith both copy values through applyFields, so the same fields
 * are set on both paths; updateWith gathers PropertyChange entries under the write lock and
 * dispatches them on the changed signal only after unlocking. createArticleInstallationDescriptor
 * copies fields back out under the read lock. Scroll position changes travel on their own signal
 * created in postConstruct, while the viewed pages and the named anchor exist only in memory and
 * are read and written without the locks.
 */
package com.evlaria.vector.free01.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.ArticleInstallationDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.ChangeSignalMessage;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A folio part that is read as pages, stored in the "article" table. The layout (tiles, pages and
 * layout policies) comes from the article's own Folio.xml through updateWith, is kept in memory
 * only, and sets isArticleManifestLoaded.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {
        /**
         * Filled by static injection, which must run before getDao is first called.
         */
        @Inject
        static PersistenceManager _persistenceManager;
        /**
         * Shared by every Article instance; created once and then reused.
         */
        static Dao<Article, String> _dao = null;

        /**
         * Depends on _persistenceManager already being injected; if it is not, the first call
         * dereferences null.
         */
        public static Dao<Article, String> getDao() throws SQLException {
                if (_dao == null) {
                        _dao = _persistenceManager.createDao(Article.class);
                }
                return _dao;
        }

        /**
         * A new article starts at BEGINNING; the value is stored as a serialized object in its
         * column.
         */
        @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
        protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
        @DatabaseField(columnName = "orientations")
        protected SupportedOrientations _orientations = null;
        @DatabaseField(columnName = "title")
        protected String _title = null;
        @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
        protected String _description = null;
        @DatabaseField(columnName = "author")
        protected String _author = null;
        @DatabaseField(columnName = "kicker")
        protected String _kicker = null;
        @DatabaseField(columnName = "isAdvertisement")
        protected boolean _isAdvertisement = false;
        @DatabaseField(columnName = "hideFromToc")
        protected boolean _hideFromToc = false;
        /**
         * Stays -1 until a descriptor supplies a page count.
         */
        @DatabaseField(columnName = "portraitPages")
        protected int _portraitPages = -1;
        @DatabaseField(columnName = "landscapePages")
        protected int _landscapePages = -1;
        @DatabaseField(columnName = "portraitSmoothScrolling")
        protected boolean _isPortraitSmoothscrolling = false;
        @DatabaseField(columnName = "landscapeSmoothScrolling")
        protected boolean _isLandscapeSmoothscrolling = false;
        @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
        protected TargetDimension _targetDimensions = null;
        @DatabaseField(columnName = "tocThumbnail")
        protected String _tocThumbnail = null;
        /**
         * -1 until a descriptor supplies the article's position.
         */
        @DatabaseField(columnName = "index")
        protected int _index = -1;
        @DatabaseField(columnName = "isTrustedContent")
        protected boolean _isTrustedContent = false;
        @DatabaseField(columnName = "enableZooming")
        protected boolean _enableZooming = false;

        /**
         * Runtime only, filled from the article's Folio.xml.
         */
        private List<Tile> _portraitTiles = null;
        private List<Tile> _landscapeTiles = null;
        private LayoutType _portraitLayoutPolicy = null;
        private LayoutType _landscapeLayoutPolicy = null;
        /**
         * Not a column, so an article loaded from the database reads false until a descriptor with
         * tiles is applied again.
         */
        private boolean _isArticleManifestLoaded = false;
        /**
         * Runtime only: the pages seen while reading, and an anchor to open the HTML content at.
         */
        private final BitSet _pagesViewed = new BitSet();
        /**
         * Set by setNamedAnchor and cleared by getAndResetNamedAnchor.
         */
        private String _namedAnchor = null;

        /**
         * Null until postConstruct runs, so getScrollPositionChangedSignal and setScrollPosition
         * need postConstruct first.
         */
        private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

        Article() {
                // ORMLite only
        }

        /**
         * Joins the descriptor's section of the parent folio, or its default section "". The
         * folio adds the article to itself.
         */
        Article(ArticleDescriptor articleDescriptor, Folio parentFolio) {
                // The constructor sets fields directly, without the modification key that
                // updateWith requires.
                super(NEW_INSTANCE);

                _folio = parentFolio;
                _id = articleDescriptor.id;
                _root = articleDescriptor.root;
                // The change list is thrown away, so the initial values send no change signal.
                applyFields(articleDescriptor, new ArrayList<PropertyChange<Article>>());

                // The section is looked up by name in the parent folio's sections; a descriptor
                // without a section falls back to the one named "".
                if (articleDescriptor.section != null) {
                        associateSection(_folio.getSections().get(articleDescriptor.section), true);
                } else {
                        associateSection(_folio.getSections().get(""), true);
                }
        }

        @Override
        public void postConstruct() {
                // Cached before the base postConstruct runs; the scroll signal is created last,
                // after the signal factory is available.
                addToCache(Article.class);
                super.postConstruct();
                _scrollPositionChangedSignal = _signalFactory.createSignal();
        }

        /**
         * Applies the non-null descriptor fields that differ, as OtherFolioPart does, plus the
         * article fields. A descriptor with tiles is the article's manifest: its layout is taken
         * and isArticleManifestLoaded becomes true. A different id throws.
         */
        @Override
        public boolean updateWith(ModificationKey key, ArticleDescriptor articleDescriptor) {
                // The key is checked before any lock is taken or any field is read.
                if (!validateKey(key)) {
                        throw new IllegalArgumentException(
                                        "You must have the modificationKey in order to modify this item");
                }

                // Read before the write lock is taken, because these getters may query the
                // database.
                Section oldSection = null;
                Section currentSection = _getSection();
                String sectionName = (currentSection == null) ? "" : currentSection.getName();
                Folio folio = _getFolio();
                List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
                Queue<Object> calculatedPropertyValues = null;

                _writeLock.lock();
                try {
                        // Calculated values are captured before any field changes, so
                        // getCalculatedChanges can compare old and new values afterwards.
                        calculatedPropertyValues = getCalculatedPropertyValues();
                        // Throwing here still unlocks in finally; changes is empty at this point,
                        // so nothing is dispatched.
                        if (!_id.equals(articleDescriptor.id)) {
                                throw new IllegalArgumentException(
                                                "An Article cannot be updated with an ArticleDescriptor that has a different ID");
                        }
                        applyFields(articleDescriptor, changes);
                        // A null section leaves the article where it is. Example: current "news",
                        // descriptor "sports" moves it and records a section change from the old
                        // Section to the new one.
                        if (articleDescriptor.section != null && !sectionName.equals(articleDescriptor.section)) {
                                oldSection = currentSection;
                                Section updatedSection = folio.getSections().get(articleDescriptor.section);
                                associateSection(updatedSection, false);
                                changes.add(new PropertyChange<Article>(this, "section", oldSection, updatedSection));
                        }
                        if (!changes.isEmpty()) {
                                // Marked unsaved only when something changed, so an identical
                                // descriptor leaves the persisted state alone.
                                _persisted.set(false);
                                // Calculated-property changes are appended only when a field
                                // changed, after the field changes.
                                changes.addAll(getCalculatedChanges(calculatedPropertyValues));
                        }
                } finally {
                        // Unlocked before the old section is refreshed and listeners run, so
                        // neither runs while this article's write lock is held.
                        _writeLock.unlock();
                        if (oldSection != null) {
                                updateSectionParts(oldSection);
                        }
                        if (!changes.isEmpty()) {
                                _changedSignal.dispatch(changes);
                        }
                }

                // True when at least one field, the section or a calculated property changed.
                return !changes.isEmpty();
        }

        private void applyFields(ArticleDescriptor ad, List<PropertyChange<Article>> changes) {
                _serverId = change(changes, "serverId", _serverId, ad.serverId);
                _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, ad.serverVersion);
                _downloadSize = change(changes, "downloadSize", _downloadSize, ad.downloadSize);
                _uncompressedSize = change(changes, "uncompressedSize", _uncompressedSize, ad.uncompressedSize);
                _md5 = change(changes, "md5", _md5, ad.md5);
                _downloadPriority = change(changes, "downloadPriority", _downloadPriority, ad.downloadPriority);
                // Listeners receive the changes in the order of these calls.
                _index = change(changes, "index", _index, ad.index);
                _title = change(changes, "title", _title, ad.title);
                _description = change(changes, "description", _description, ad.description);
                _author = change(changes, "author", _author, ad.author);
                _kicker = change(changes, "kicker", _kicker, ad.kicker);
                _tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, ad.tocThumbnail);
                _isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, ad.isAdvertisement);
                _hideFromToc = change(changes, "hideFromToc", _hideFromToc, ad.hideFromToc);
                _isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, ad.isTrustedContent);
                _enableZooming = change(changes, "enableZooming", _enableZooming, ad.enableZooming);
                _orientations = change(changes, "orientations", _orientations, ad.orientations);
                _targetDimensions = change(changes, "targetDimensions", _targetDimensions, ad.targetDimensions);
                _portraitPages = change(changes, "portraitPages", _portraitPages, ad.portraitPages);
                _landscapePages = change(changes, "landscapePages", _landscapePages, ad.landscapePages);
                _isPortraitSmoothscrolling = change(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, ad.isPortraitSmoothscrolling);
                _isLandscapeSmoothscrolling = change(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, ad.isLandscapeSmoothscrolling);
                _portraitLayoutPolicy = change(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, ad.portraitLayoutPolicy);
                _landscapeLayoutPolicy = change(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, ad.landscapeLayoutPolicy);
                _portraitTiles = change(changes, "portraitTiles", _portraitTiles, ad.portraitTiles);
                _landscapeTiles = change(changes, "landscapeTiles", _landscapeTiles, ad.landscapeTiles);
                // Tiles in either orientation mark the manifest as loaded; a descriptor without
                // tiles leaves the flag unchanged, so this path never resets it to false.
                if (ad.portraitTiles != null || ad.landscapeTiles != null) {
                        _isArticleManifestLoaded = change(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, true);
                }
        }

        @Override
        public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationData) {
                // Stays null only if the null-id check throws.
                ArticleInstallationDescriptor articleInstallationDescriptor = null;
                // Read before the read lock, as in updateWith; a missing section gives a null name
                // here rather than "".
                Section currentSection = _getSection();
                String section = (currentSection == null) ? null : currentSection.getName();

                _readLock.lock();
                try {
                        // Thrown inside try, so the read lock is still released.
                        if (_id == null) {
                                throw new IllegalArgumentException("Invalid Article because its ID is null");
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
                        articleInstallationDescriptor.index = _index;
                        articleInstallationDescriptor.title = _title;
                        articleInstallationDescriptor.description = _description;
                        articleInstallationDescriptor.author = _author;
                        articleInstallationDescriptor.kicker = _kicker;
                        articleInstallationDescriptor.tocThumbnail = _tocThumbnail;
                        articleInstallationDescriptor.isAdvertisement = _isAdvertisement;
                        articleInstallationDescriptor.hideFromToc = _hideFromToc;
                        articleInstallationDescriptor.isTrustedContent = _isTrustedContent;
                        articleInstallationDescriptor.orientations = _orientations;
                        // Zooming, page counts, smooth scrolling, layout policies and tiles are
                        // not copied into the descriptor.
                        articleInstallationDescriptor.targetDimensions = _targetDimensions;
                        // With false, root, installed version, installed flag and storage id keep
                        // the descriptor's defaults.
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

        @Override
        public File getRoot() {
                // Derived once and cached in _root, outside any lock. Example: folio root
                // "/data/f1" and id "a7" give "/data/f1/a7".
                if (_root == null) {
                        _root = new File(_getFolio().getRoot().getAbsolutePath() + File.separator + getId());
                }
                return _root;
        }

        /**
         * Same as on Folio, with page indices.
         */
        public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceSignal) {
                // scrollPosition must not be null, since equals is called on it.
                ScrollPosition oldPosition;
                _writeLock.lock();
                try {
                        oldPosition = _scrollPosition;
                        // An equal position changes nothing and leaves the persisted flag alone.
                        if (!scrollPosition.equals(oldPosition)) {
                                _scrollPosition = scrollPosition;
                                _persisted.set(false);
                        }
                } finally {
                        _writeLock.unlock();
                }
                // The signal fires after the lock is released; with forceSignal set it fires even
                // when old and new are equal.
                if (forceSignal || !scrollPosition.equals(oldPosition)) {
                        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
                }
        }

        public ScrollPosition getScrollPosition() {
                _readLock.lock();
                try {
                        return _scrollPosition;
                } finally {
                        _readLock.unlock();
                }
        }

        public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
                return _scrollPositionChangedSignal;
        }

        /**
         * The live set; whoever marks a page calls pagesViewedWasModified.
         */
        public BitSet getPagesViewed() {
                // Returns the field itself, without a copy or lock, so callers mutate the
                // article's own set.
                return _pagesViewed;
        }

        public void pagesViewedWasModified() {
                // The old value is null because the set was changed in place and no earlier copy
                // exists.
                _changedSignal.dispatch(PropertyChange.createList(this, "pagesViewed", null, _pagesViewed));
        }

        public void setNamedAnchor(String namedAnchor) {
                _namedAnchor = namedAnchor;
        }

        /**
         * The anchor is handed out once.
         */
        public String getAndResetNamedAnchor() {
                // Only the first caller after setNamedAnchor gets the anchor; later calls return
                // null.
                String namedAnchor = _namedAnchor;
                _namedAnchor = null;
                return namedAnchor;
        }

        public int getIndex() {
                _readLock.lock();
                try {
                        return _index;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getTitle() {
                _readLock.lock();
                try {
                        return _title;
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

        public String getAuthor() {
                _readLock.lock();
                try {
                        return _author;
                } finally {
                        _readLock.unlock();
                }
        }

        public String getKicker() {
                _readLock.lock();
                try {
                        return _kicker;
                } finally {
                        _readLock.unlock();
                }
        }

        public Uri getTocThumbnail() {
                _readLock.lock();
                try {
                        // Parsed into a new Uri on each call; a missing thumbnail stays null.
                        return (_tocThumbnail == null) ? null : Uri.parse(_tocThumbnail);
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isAdvertisement() {
                _readLock.lock();
                try {
                        return _isAdvertisement;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean hideFromToc() {
                _readLock.lock();
                try {
                        return _hideFromToc;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isTrustedContent() {
                _readLock.lock();
                try {
                        return _isTrustedContent;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isEnableZooming() {
                _readLock.lock();
                try {
                        return _enableZooming;
                } finally {
                        _readLock.unlock();
                }
        }

        public SupportedOrientations getOrientations() {
                _readLock.lock();
                try {
                        return _orientations;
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

        /**
         * -1 means unknown.
         */
        public int getPortraitPages() {
                _readLock.lock();
                try {
                        return _portraitPages;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * -1 until a descriptor supplies a landscape page count.
         */
        public int getLandscapePages() {
                _readLock.lock();
                try {
                        return _landscapePages;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isPortraitSmoothscrolling() {
                _readLock.lock();
                try {
                        return _isPortraitSmoothscrolling;
                } finally {
                        _readLock.unlock();
                }
        }

        public boolean isLandscapeSmoothscrolling() {
                _readLock.lock();
                try {
                        return _isLandscapeSmoothscrolling;
                } finally {
                        _readLock.unlock();
                }
        }

        public LayoutType getPortraitLayoutPolicy() {
                _readLock.lock();
                try {
                        return _portraitLayoutPolicy;
                } finally {
                        _readLock.unlock();
                }
        }

        public LayoutType getLandscapeLayoutPolicy() {
                _readLock.lock();
                try {
                        return _landscapeLayoutPolicy;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * Returns the stored list itself; null until a descriptor with portrait tiles has been
         * applied.
         */
        public List<Tile> getPortraitTiles() {
                _readLock.lock();
                try {
                        return _portraitTiles;
                } finally {
                        _readLock.unlock();
                }
        }

        public List<Tile> getLandscapeTiles() {
                _readLock.lock();
                try {
                        return _landscapeTiles;
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * True once a descriptor with tiles has been applied to this instance.
         */
        public boolean isArticleManifestLoaded() {
                _readLock.lock();
                try {
                        return _isArticleManifestLoaded;
                } finally {
                        _readLock.unlock();
                }
        }

        @Override
        protected Dao<Article, String> getInternalDao() throws SQLException {
                return getDao();
        }

        @Override
        public String toString() {
                // Uses getId, so the text shows only the id.
                return "[Article " + getId() + "]";
        }
}
