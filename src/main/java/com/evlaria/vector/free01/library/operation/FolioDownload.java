/*
 * Downloads a folio by starting a section download for each section that is not installed yet and
 * watching each one. Article priority requests that arrive before pre-download ends, or that find
 * no active SectionDownload, are queued; preDownloadExtra later flushes this queue into the first
 * active section's download. The first time a watched download signals that its priority items are
 * done, the folio is marked viewable and saved on the background executor. The tracking hooks map
 * lifecycle events and error codes to analytics calls.
 */
package com.evlaria.vector.free01.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.analytics.AnalyticsFolioDownloadErrorType;
import com.evlaria.vector.free01.analytics.AnalyticsFolioDownloadPathingState;
import com.evlaria.vector.free01.analytics.PurchaseType;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.exceptions.FolioDownloadException;
import com.evlaria.vector.free01.library.operation.exceptions.ManifestRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.MetadataRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.SectionDownloadException;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Downloads a folio section by section.
 */
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

    /**
     * Created on the first getDao call and then shared by every instance.
     */
    private static Dao<FolioDownload, String> _dao = null;

    /**
     * The DAO is built only once, through the persistence manager. Every later call returns that
     * same object.
     */
    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    /**
     * Holds articles that are waiting for a section download to take them, with the newest request
     * at the tail. All reads and writes synchronize on this queue, and prioritizeArticle also
     * checks the pre-download flag under this lock.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();
    /**
     * Holds the last article that was handed to a section download, or the tail of the last queue
     * that was flushed. A repeat request for that same article returns true at once.
     */
    private Article _lastPrioratized = null;

    @Override
    public void postConstruct() {
        // Only instances that already have an id, such as rows loaded from the database, are put
        // in the DAO's object cache under that id.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache())
                        .silentPut(FolioDownload.class, getId(), this);
            } catch (SQLException e) {
                // If caching fails, the error is only logged and setup still continues.
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        // The superclass setup runs after the cache step, whether that step succeeded or not.
        super.postConstruct();
    }

    /**
     * Give priority to an article within this specific folio to ensure it's downloaded
     * near the start of downloading.
     *
     * @param article Article that can currently be downloaded.
     * @return Returns true if successfully received even if there is not an appropriate
     * download to pass the prioritization to.
     */
    public boolean prioritizeArticle(Article article) {
        // This is an identity check, so a repeated request for the same article returns before the
        // viewable check runs.
        if (article == _lastPrioratized) {
            return true;
        }

        // The article is not queued in this case, so the caller must ask again later.
        if (!_getFolio().isViewable()) {
            // We cannot even give prioritization to this folio. It's not ready.
            return false;
        }

        synchronized (_pendingPrioritizedArticleQueue) {
            // A direct hand-off needs three things: pre-download is done, the article's section is
            // active, and that section's current operation is an active SectionDownload.
            if (_preDownloadComplete) {
                //Does this belongs to a section that is active for download. Otherwise we can throw away.
                Section section = article.getSection();
                if (_getActiveSections().contains(section)) {
                    Operation currentStateChangingOperation = section
                            .getCurrentStateChangingOperation();
                    if (currentStateChangingOperation instanceof SectionDownload
                            && currentStateChangingOperation.isActive()) {
                        // This article is recorded as the last one prioritized before it is passed
                        // on.
                        _lastPrioratized = article;
                        ((SectionDownload) currentStateChangingOperation)
                                .reprioritizeArticle(article);
                        return true;
                    }
                }
            }

            /**
             * We are still in pre-download or we couldn't find an article item to pass it to.
             * Queue it for now in order to best ensure that it can be fulfilled if possible.
             */
            _pendingPrioritizedArticleQueue.remove(article); // Only want to keep the highest priority
            // Removing the article and adding it again moves it to the tail and prevents
            // duplicates. For example, the queue [A, B] with A requested again becomes [B, A], so
            // A is handed on last when the queue is flushed.
            _pendingPrioritizedArticleQueue.add(article);
        }

        return true;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return FolioDownload.getDao();
    }

    @Override
    protected void preDownloadExtra() {
        // The state changes to DOWNLOADING before the flag is set and before any queued articles
        // are passed on.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;

        /**
         * Pass any queued priority articles to the first active section download.
         */
        if (_getActiveSections().size() > 0) {
            // The first element of the active-section collection is taken in its iteration order.
            // If there is no active section, the queue is left untouched for a later flush.
            Section activeSection = (Section) _getActiveSections().toArray()[0];
            // If that section has no current operation, null is passed here and the queue is
            // cleared without handing anything on.
            prioritizePendingArticles((SectionDownload) activeSection
                    .getCurrentStateChangingOperation());
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Installed sections are skipped, so a resumed download fetches only the missing ones.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section) {
        // The section is watched before the operation starts. watchOperation reads the section's
        // current state-changing operation, not this local variable.
        Operation operation = _operationFactory
                .createSectionDownload(section);

        watchOperation(section);

        try {
            // The download runs on the shared executor. If it was already started, the error is
            // only logged.
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section) {
        // The superclass watch runs first. The priority handler is then added with addOnce, so it
        // is removed after it fires once.
        super.watchOperation(section);

        Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
        if (currentStateChangingOperation instanceof SectionDownload) {
            ((SectionDownload) currentStateChangingOperation).getPriorityDownloadDoneSignal()
                    .addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Nothing more is needed here when a section finishes.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        // No-op
    }

    /**
     * Performs all prioritization calls for any articles that were previously received back
     * when our download hadn't started yet
     *
     * @param nextSectionDownload Section download to pass it into.
     */
    private void prioritizePendingArticles(SectionDownload nextSectionDownload) {
        // This uses the same lock as prioritizeArticle, so no request can slip in between the
        // hand-off and the clear.
        synchronized (_pendingPrioritizedArticleQueue) {
            if (!_pendingPrioritizedArticleQueue.isEmpty() && nextSectionDownload != null) {
                // Articles are reprioritized in queue order, which means the newest request is
                // applied last.
                for (Article priorityArticle : _pendingPrioritizedArticleQueue) {
                    nextSectionDownload.reprioritizeArticle(priorityArticle);
                }

                // The last priority item means the last item we attempted to assign.
                // This only matters in cases where it was already assigned.
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            // The queue is cleared even when nextSectionDownload is null, and in that case the
            // pending requests are dropped.
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    /**
     * Listen for when a section download completes downloading its prioritized items
     */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Only a dispatch that arrives while the folio is not viewable does any work, so any
            // later dispatch changes nothing.
            if (!_getFolio().isViewable()) {
                _getFolio().setViewable(_key, true);

                // The folio is captured here so that the task saves this same object even if the
                // saving runs later.
                final Folio folioToPersist = _getFolio();

                // persist the folio
                Runnable persistTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e,
                                    "Error when trying to persist folio [%s] to database",
                                    folioToPersist);
                        }
                    }
                };

                // The folio is saved off the signal's thread, and a failure is only logged.
                _executor.execute(persistTask);
            }
        }
    };

    /* TRACKING */

    @Override
    protected void trackStartResume() {
        Folio folio = _getFolio();
        // True start-or-resume.
        if (_getActiveSections().isEmpty() && getProgress().getBytesDownloaded() == 0) {
            PurchaseType purchaseType = PurchaseType
                    .calculateDownloadEntitlementType(folio);
            // The entitlement type is stored on the folio because trackComplete reads it back
            // through PurchaseType.getPurchaseType.
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(
                    folio.getId(),
                    folio.getIssueId(),
                    purchaseType,
                    folio.getSubscriberId(),
                    folio.getSubscriberType());
        } else {
            _trackerService
                    .trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(
                folio.getId(),
                folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(),
                folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e) {
        // Both of these exception types are cast to ViewerException to read the error code. A
        // network failure maps to NETWORK_ERROR, server or parse errors map to FULFILLMENT_ERROR,
        // and everything else maps to VIEWER_ERROR.
        if (e instanceof MetadataRetrievalFailedException
                || e instanceof ManifestRetrievalFailedException) {
            ViewerExceptionCode errorCode = ((ViewerException) e).getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            } else if (errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR
                    || errorCode == ViewerExceptionCode.PARSE_ERROR) {
                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            } else {
                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        } else {
            _trackerService.trackFolioDownloadFailed(_getFolio(),
                    AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // We only want to track cancel if we've reached the point where we're
        // actually downloading. Otherwise it's essentially a no-op.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable e) {
        // The type stays null for exceptions that are neither kind below, and firstNonNull then
        // turns it into VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (e instanceof SectionDownloadException) {
            SectionDownloadException sde = (SectionDownloadException) e;
            switch (sde.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                // Both storage errors are reported as DISK_ERROR.
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        } else if (e instanceof FolioDownloadException) {
            FolioDownloadException fde = (FolioDownloadException) e;
            if (fde.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            } else {
                // Any other FolioDownloadException code is not tracked at all.
                return; // Only track certain errors.
            }
        }
        errorType = MoreObjects.firstNonNull(errorType,
                AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused() {
        // This records a pause by the user. trackPausedByAnotherDownload records a pause caused by
        // another download.
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
