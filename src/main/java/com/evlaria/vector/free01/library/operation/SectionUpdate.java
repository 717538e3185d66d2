/*
 * Updates an installed section to the server's current version, and stores itself in a table
 * through ORMLite. When the operation is active, createQueuesAndProgress sorts the section's parts
 * into two groups. Orphans are parts with no server version, or older installed copies. Parts to
 * associate are new parts, or fresh replacements for updatable ones. The method then queues what
 * needs downloading and seeds a Progress that already counts up-to-date parts. persist writes the
 * orphaned and new lists into one string column, and they are read back lazily on first access, so
 * getSectionBackupInfo can still report them after the row is reloaded.
 */
package com.evlaria.vector.free01.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.OtherFolioPart;
import com.evlaria.vector.free01.model.vo.ArticleInstallationDescriptor;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 *
 * An {@link Operation} that updates an entire {@link Section} asset.
 *
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {
    /**
     * Shared by every SectionUpdate instance and created on the first getDao call.
     */
    private static Dao<SectionUpdate, String> _dao = null;

    /**
     * Builds the DAO on the first call. If creation throws SQLException, the field stays null, so
     * a later call tries again.
     */
    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

    /**
     * Set by the injection adapter, and used to build replacement Article and OtherFolioPart
     * objects.
     */
    @Inject FolioFactory _folioFactory;

    /**
     * Holds both part lists, orphaned first and new second, as written by persist.
     * loadSerializedData reads them back in that same order.
     */
    @DatabaseField(columnName = "serializedUpdatedParts")
    protected String _serializedUpdatedParts;

    /**
     * State variable for tracking whether the serialized data has been read
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

    /**
     * Filled either by createQueuesAndProgress or from the stored column. Read them only through
     * the accessor methods so that the stored data is loaded first.
     */
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
    private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();


    SectionUpdate() {
    }

    @Override
    public void postConstruct() {
        // Only rows that already have an id go into the DAO object cache. A failure is logged and
        // construction continues.
        if(getId() != null) {
            try {
                ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
                objectCache.silentPut(SectionUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public void persist() throws SQLException {
        // Rewrites the stored column only when at least one list has entries; if both are empty,
        // the previous value is kept. A serialization failure is only logged, and super.persist
        // still saves the row.
        if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", this.getId(), this.getSection());
            // The index order matters: orphans go at 0 and new parts at 1, matching the two reads
            // in loadSerializedData.
            ArrayList<ArrayList<FolioPart<?>>> collections = new ArrayList<ArrayList<FolioPart<?>>>(2);
            collections.add(0, _getOrphanedParts());
            collections.add(1, _getNewParts());

            try {
                _serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
            }
        }
        super.persist();
    }

    public SectionBackupInfo getSectionBackupInfo() {
        // Passes the live lists rather than copies, so later changes to this operation show up in
        // the returned object.
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Builds the download queue and the progress, replacing the installed parts that need an update.
     */
    @Override
    protected void createQueuesAndProgress() {

        long bytesToDownload = 0;
        long bytesDownloadedSoFar = 0;
        long bytesValidatedSoFar = 0;
        long bytesExtractedSoFar = 0;

        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
        // Only an active update rebuilds the part lists. In any other state, the base class builds
        // the queues and progress.
        if (getState() != OperationState.ACTIVE) {
            super.createQueuesAndProgress();
        } else {
            SignalingMap<String, FolioPart<?>> sectionObjectCollection = getSection().getPartsMap();

            synchronized (_downloadQueue) {
                ArrayList<FolioPart<?>> partsToOrphan = new ArrayList<FolioPart<?>>();
                ArrayList<FolioPart<?>> partsToAssociate = new ArrayList<FolioPart<?>>();

                //Check the published parts to see whether they are new, orphaned, or current/need to update.
                for (FolioPart<?> newPart : sectionObjectCollection.values()) {
                    //If the part has no server version, orphan it.
                    if (newPart.getCurrentServerVersion() == -1) {
                        // A part whose server version is -1 is orphaned and adds nothing to the
                        // byte totals.
                        partsToOrphan.add(newPart);
                    } else {
                        // Every part that is still published adds to the total, including
                        // up-to-date ones, which are also credited as fully downloaded, validated
                        // and extracted. Example: parts of 10, 20 and 30 bytes, with only the
                        // 10-byte part current, give a total of 60 with 10 already done.
                        bytesToDownload += newPart.getDownloadSize();

                        //if this part is installed and can't be updated, count it as already done.
                        if (newPart.isInstalled() && !newPart.canUpdate()) {
                            bytesDownloadedSoFar += newPart.getDownloadSize();
                            bytesValidatedSoFar += newPart.getDownloadSize();
                            bytesExtractedSoFar += newPart.getDownloadSize();

                            //if an older version of the part has been installed
                        } else if (newPart.getInstalledVersion() > -1) {
                            //replace the old part with a new one and orphan the old one.
                            Progress._partProgressMap.remove(newPart);
                            // Only Article and OtherFolioPart get a replacement. It is built from
                            // the old part's installation descriptor and belongs to the same
                            // folio.
                            FolioPart<?> replacementPart = null;
                            ArticleInstallationDescriptor descriptor = newPart.createArticleInstallationDescriptor(false);
                            if(newPart instanceof Article) {
                                replacementPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
                            } else if(newPart instanceof OtherFolioPart) {
                                // The old directory is renamed aside before the replacement is
                                // created, so its files stay available as a backup.
                                backupOtherFolioPartDir(newPart);
                                replacementPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
                            }

                            DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", newPart.getLocalStorageId(), replacementPart.getLocalStorageId());
                            // The old part goes to the orphan list; the replacement is what gets
                            // associated, queued and saved.
                            partsToOrphan.add(newPart);
                            partsToAssociate.add(replacementPart);
                        } else {
                            //if the part hadn't been downloaded we'll assume its new
                            partsToAssociate.add(newPart);
                        }
                    }
                }

                // orphan parts that no longer exist
                for(FolioPart<?> part : partsToOrphan) {
                    // Each orphan is saved right away; a save failure is logged and the loop
                    // continues. Its progress entry is removed so it no longer counts.
                    part.orphan();
                    try {
                        part.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(part);
                }
                _getOrphanedParts().addAll(partsToOrphan);

                // associate new Artifacts that have been added
                for (FolioPart<?> part : partsToAssociate) {
                    // Each part is linked to the section and folio before queuing. It is queued
                    // only when it is neither already queued nor already downloading, so running
                    // this again adds no duplicates.
                    part.associateSection(_getSection(), true);
                    part.associateFolio(_getSection().getFolio());

                    // we only want to download it if it's not already in the queue
                    if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)) {
                        _getDownloadQueue().add(part);
                    }

                    try {
                        part.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(part);
                }
                _getNewParts().addAll(partsToAssociate);
                // The folio's article list is re-sorted by index, taking the folio's right binding
                // into account, so new and replacement articles end up in order.
                Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));



            }

            // Built after the queue lock is released, from the sums gathered above, then published
            // through updateProgress.
            Progress progress = new Progress(_getSection(), bytesToDownload);


            progress._bytesDownloaded = bytesDownloadedSoFar;
            progress._bytesValidated = bytesValidatedSoFar;
            progress._bytesExtracted = bytesExtractedSoFar;
            updateProgress(progress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void preDownloadSection() {
        try {
            // Unlike SectionDownload, this version does not rebuild the download queue here. If
            // persist throws, the installed-version update is skipped and the exception is only
            // logged.
            persist();
            //set the installed version of the section to the server version before the parts are downloaded
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }


    /**
     * Getter method for the current orphan list
     *
     * @return the {@link ArrayList} containing the orphaned {@link FolioPart}s for this {@link SectionUpdate}
     */
    private ArrayList<FolioPart<?>> _getOrphanedParts() {
        // Every access first makes sure the stored lists have been loaded.
        loadSerializedData();
        return _orphanedParts;
    }

    /**
     * Getter method for the new folio part list.
     *
     * @return the {@link ArrayList} containing the new
     * {@link FolioPart}s for this {@link SectionUpdate}
     */
    private ArrayList<FolioPart<?>> _getNewParts() {
        loadSerializedData();
        return _newParts;
    }

    private void loadSerializedData() {
        // The flag is set before reading, so a skipped or failed read is never retried; each
        // instance reads its stored data at most once.
        synchronized(_haveLoadedSerializedData) {
            if (!_haveLoadedSerializedData.getAndSet(true)) {
                try {
                    synchronized (_orphanedParts) {
                        synchronized (_newParts) {
                            // only read when there is serialized data and the collections are still empty.
                            if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0) {
                                // The column holds Base64 text of a Java object stream. It is read
                                // only when both lists are still empty, so stored entries are
                                // never mixed with entries already in memory.
                                byte[] serializedBytes = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
                                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedBytes));

                                // Lets the reader resolve each stored part by id from the
                                // database.
                                Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException {
                                        return FolioPart.queryForId(id);
                                    }
                                };

                                // Reads the orphans first, then the new parts, mirroring the write
                                // order in persist.
                                _persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
                                _persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);

                                ois.close();
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Read errors are logged as warnings, and the lists keep whatever had been
                    // read before the error.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    /**
     * Renames an OtherFolioPart's root directory to the same path with TEMP_BACKUP appended, then
     * points the part at the renamed directory; for example, /a/part becomes /a/partTEMP_BACKUP. A
     * null root, a root that is not a directory, or a failed rename leaves the part unchanged.
     */
    private void backupOtherFolioPartDir(FolioPart<?> newPart) {
        if(newPart instanceof OtherFolioPart) {
            File oldFile = newPart.getRoot();
            if (oldFile != null) {
                try {
                    if (oldFile.isDirectory()) {
                        File newFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");

                        DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s",
                                newPart.getRoot().getAbsolutePath(), newFile.getAbsolutePath());

                        // renameTo reports failure by returning false, and that failure is only
                        // logged.
                        if (oldFile.renameTo(newFile)) {
                            // rename succeeded, point the part at the backup directory
                            ((OtherFolioPart)newPart).setRoot(_key, newFile);
                        } else {
                            DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
                        }
                    }
                }catch(SecurityException e){
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", oldFile.getAbsolutePath());
                }catch(NullPointerException e){
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", oldFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Simple struct holding the orphaned and the new parts of a section update.
     *
     */
    public static class SectionBackupInfo {
        /**
         * Holds references to the operation's own lists, as passed in by getSectionBackupInfo.
         */
        private ArrayList<FolioPart<?>> _orphanedParts;
        private ArrayList<FolioPart<?>> _newParts;

        SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts) {
            _orphanedParts = orphanedParts;
            _newParts = newParts;
        }

        public ArrayList<FolioPart<?>> getOrphanedParts() {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts() {
            return _newParts;
        }
    }
}
