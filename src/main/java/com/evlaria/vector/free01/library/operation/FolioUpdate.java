package com.evlaria.vector.free01.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.persistence.ModelObjectCache;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Brings an installed folio to the server's newer version. Installed sections go through
 * {@link SectionUpdate}, which replaces the changed parts; sections not installed yet are
 * downloaded with {@link SectionDownload}.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

    /**
     * Created on the first getDao call, using the _persistenceManager inherited from the base
     * class.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    FolioUpdate() {
    }

    @Override
    public void postConstruct() {
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache())
                        .silentPut(FolioUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return FolioUpdate.getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        return section.canUpdate() || !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation<?> operation = section.isInstalled()
                ? _operationFactory.createSectionUpdate(section)
                : _operationFactory.createSectionDownload(section);

        watchOperation(section);

        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * After a section update has completed, the parts it orphaned are deleted with their files,
     * including the TEMP_BACKUP folders of replaced OtherFolioParts. A replaced article was
     * unpacked again into its own folder, so only its old row goes. After a failure the orphans
     * stay, because the section update is resumed later.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        if (operation instanceof SectionUpdate && operation.getState() == OperationState.COMPLETED) {
            SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();

            Set<File> roots = new HashSet<File>();
            for (FolioPart<?> part : backupInfo.getNewParts()) {
                roots.add(part.getRoot());
            }

            for (FolioPart<?> orphan : backupInfo.getOrphanedParts()) {
                try {
                    if (orphan.isInstalled() && roots.contains(orphan.getRoot())) {
                        orphan.unpersist();
                    } else {
                        orphan.delete();
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove orphaned part [%s]", orphan);
                }
            }
        }
    }

    /* TRACKING: TrackerService has no events for folio updates, so nothing is tracked. */

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackRecoverableError(Throwable e) {
    }

    @Override
    protected void trackFailure(Throwable e) {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }

    @Override
    protected void trackCancel() {
    }
}
