package com.evlaria.vector.free01.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.exceptions.OperationException;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.persistence.Persistable;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Caller must set the folio instance by using {@link FolioArchive#setFolio}
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

    /**
     * Shared by all instances and created on the first getDao call, not when the class loads.
     */
    private static Dao<FolioArchive, String> _dao = null;

    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DownloadManager _downloadManager;

    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Needs the static _persistenceManager to be injected before the first call. Later calls
     * return the cached DAO.
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }

    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // An archive reloaded from the database in the PAUSED state resumes as soon as it has been
        // constructed and injected.
        if (getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    /**
     * Marks the folio as loaded, so _getFolio will not replace it with a database lookup. It also
     * makes the folio the owner of this operation.
     */
    public void setFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    public void persist() throws SQLException {
        // Once unpersist has run, this does nothing, so a late persist cannot bring back a deleted
        // row.
        if (!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s",
                    getId(), _getFolio());

            synchronized (_persistenceLock) {
                if (!_unpersisted.get()) {
                    getDao().createOrUpdate(this);
                }
            }
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet lets only the first caller delete the row, even across threads. Later calls do
        // nothing.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    /**
     * After a database load, _folio holds only its foreign id. The first call swaps it for the
     * full row. If the query fails, the error is logged, the id-only folio is returned and the
     * next call tries the lookup again.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                    _haveLoadedFolio.set(false);
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork() throws Throwable {
        // The archive row is written before any folio state changes.
        persist();

        _downloadManager.informOfArchive(_folio);
        _folio.reset(_key);

        /*
             In the Adobe Content Viewer, keep nothing once the user is signed out.
         */
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
            // Remove this folio from the library
            List<Folio> folios = new ArrayList<Folio>();
            // removeFolios takes a list, so the single folio is wrapped in one.
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);

            // Remove from database, to be totally gone
            _folio.unpersist();
            // The library is saved after the folio row is deleted, so the saved library matches
            // the database.
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean forced) throws OperationException {
        super.triggerCompletion(forced);

        // The row is kept only when forced is false and the state is PAUSED, or FAILED with
        // a failure that is not terminal. Every other completion deletes it. A delete failure is
        // only logged.
        if (forced || (getState() != OperationState.PAUSED
                && (getState() != OperationState.FAILED || isFailureTerminal()))) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database",
                        this);
            }
        }
    }
}
