/*
 * Runs a resumable folio download as an Operation. doWork checks connectivity and viewer
 * compatibility, takes a Wi-Fi lock, then loops: preDownload runs entitlement, download-allowance,
 * manifest and metadata requests in parallel on the background executor plus a disk-space check,
 * after which processQueue starts one section at a time and the loop waits on _workLock until a
 * section's done handler or cancel wakes it. After all sections finish, an instant-viewable folio
 * gets its articles fetched asset by asset, and postDownload reports completion with the
 * entitlement nonce. The section queue and the active section are serialized into a Base64 column,
 * loaded lazily on first access, and written or deleted off-thread by persist and unpersist.
 */
package com.evlaria.vector.free01.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.evlaria.vector.free01.LibraryActivity;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;
import com.evlaria.vector.free01.analytics.TrackerService;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.distribution.EntitlementVerificationResponse;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.foliomodel.parser.FolioReaderException;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.instantviewing.ContentProviderLocationReponse;
import com.evlaria.vector.free01.instantviewing.InstantDownloadUtils;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.library.operation.exceptions.FolioDownloadException;
import com.evlaria.vector.free01.library.operation.exceptions.ManifestRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.MetadataRetrievalFailedException;
import com.evlaria.vector.free01.library.operation.exceptions.NetworkUnavailableException;
import com.evlaria.vector.free01.library.operation.exceptions.OperationException;
import com.evlaria.vector.free01.library.operation.exceptions.SectionDownloadException;
import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Content;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.persistence.Persistable;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.persistence.PostConstruct;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AlertUtils;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.NotificationHelper;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete subclass's own type, used only to cast this for the DAO returned by
 * getInternalDao.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress>
      implements Persistable, PostConstruct {
   /**
    * Granularity for background-download progress: with 30000 bytes per segment, 95,000 downloaded
    * bytes fall in block 3, so the bar moves next only when the count reaches 120,000, which is
    * block 4.
    */
   private static final int BYTES_PER_SEGMENT = 30000;
   /**
    * Filled by the static injector, so one value is shared by all instances.
    */
   @Inject
   static PersistenceManager _persistenceManager;
   /**
    * Set on the first access to either collection; after that the persisted Base64 data is never
    * decoded again, even if decoding failed.
    */
   private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
   /**
    * Sections still waiting to start, taken in the order given by Section's natural ordering.
    */
   private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
   /**
    * Capacity one enforces a single in-flight section: add throws IllegalStateException when full,
    * which processQueue avoids by adding only while the size is below one.
    */
   private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
   /**
    * Restored from the database as a foreign reference; _getFolio replaces it with the full row on
    * first use.
    */
   @DatabaseField(columnName = "folioId", foreign = true)
   private Folio _folio;
   /**
    * False after a database load, so _getFolio knows it must query; setFolio sets it to true
    * directly.
    */
   private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
   /**
    * Last progress snapshot seen per section operation, the baseline from which _progressHandler
    * computes byte deltas; resetProgress seeds entries and _doneHandler drops them when a section
    * leaves the active set.
    */
   private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress =
         new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
   @DatabaseField(columnName = "serializedPersistenceData")
   protected String _serializedPersistenceData;
   @DatabaseField(dataType = DataType.SERIALIZABLE)
   private Throwable _executionException = null;

   /**
    * Monitor on which doWork waits between loop passes; doMoreWork and cancel are what notify it.
    */
   private final Object _workLock = new Object();
   /**
    * Serializes the database write in persist against the delete in unpersist, so a delete cannot
    * interleave with a write already past its flag check.
    */
   private final Object _persistenceLock = new Object();
   /**
    * Once unpersist sets this, persist stops scheduling tasks and any task still pending skips its
    * database write, so a deleted row is not recreated.
    */
   private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
   /**
    * True once preDownload's checks have finished for this run; resume clears it so entitlement,
    * manifest and space are checked again.
    */
   protected boolean _preDownloadComplete = false;

   /**
    * Created by acquireWifiLock; stays null if no context or Wi-Fi service was available.
    */
   private WifiManager.WifiLock _wifiLock = null;

   @Inject
   PersistenceUtils _persistenceUtils;
   @Inject
   OperationFactory _operationFactory;
   @Inject
   DownloadManager _downloadManager;
   @Inject
   DistributionService _distributionService;
   @Inject
   NotificationHelper _notificationHelper;
   @Inject
   BitmapFactory _bitmapFactory;
   @Inject
   TrackerService _trackerService;
   @Inject
   BackgroundExecutor _executor;
   @Inject
   NetworkUtils _networkUtils;
   @Inject
   AlertUtils _alertUtils;
   @Inject
   FileUtils _fileUtils;
   @Inject
   InstantViewingUtils _instantViewingUtils;
   @Inject
   SettingsService _settingsService;
   @Inject
   InstantDownloadUtils _instantDownloadUtils;
   @Inject
   StreamFactory _streamFactory;
   @Inject
   FolioXmlReader _folioXmlReader;
   @Inject
   FolioPreviewProvider _folioPreviewProvider;

   /**
    * Set during preDownload; postDownload reads its completion nonce, so postDownload must follow
    * a successful preDownload.
    */
   protected EntitlementVerificationResponse _entitlementResponse;

   private final Object _exceptionLock = new Object();

   /**
    * Folds one section's progress into the folio total by adding only the change since the last
    * snapshot. If the stored snapshot shows 400,000 bytes downloaded and the section now reports
    * 700,000, the folio count rises by 300,000. A section with no snapshot counts from zero.
    */
   private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler =
         new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
      @Override
      public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
         long previousDownloadedBytes, previousExtractedBytes, previousValidatedBytes;
         BaseSectionDownload.Progress progress = _operationProgress.get(operation);
         previousDownloadedBytes = progress == null ? 0 : progress.getBytesDownloaded();
         previousExtractedBytes = progress == null ? 0 : progress.getBytesExtracted();
         previousValidatedBytes = progress == null ? 0 : progress.getBytesValidated();
         long downloadedDelta = operation.getProgress().getBytesDownloaded() - previousDownloadedBytes;
         long extractedDelta = operation.getProgress().getBytesExtracted() - previousExtractedBytes;
         long validatedDelta = operation.getProgress().getBytesValidated() - previousValidatedBytes;

         // Downloaded, extracted and validated counters each get their own delta, so the three can
         // advance at different rates.
         FolioDownloadProgress fp =
               getProgress().cloneForUpdate(null, null, getProgress().getBytesDownloaded() + downloadedDelta,
                     getProgress().getBytesExtracted() + extractedDelta, getProgress().getBytesValidated()
                           + validatedDelta, null);
         // A clone is stored so the next delta is measured against this dispatch's values rather
         // than an object the section may keep updating.
         _operationProgress.put(operation, operation.getProgress().clone());
         // The folio progress is published only while this download is active.
         if (OperationState.ACTIVE.equals(getState())) {
            updateDownloadProgress(fp);
         }
      }
   };

   /**
    * Runs when a section operation finishes. A failure is recorded first, then both handlers are
    * detached so a later watchOperation call does not add a second pair. A success or a terminal
    * failure frees the active slot, and a terminal failure also puts the section back in the
    * queue; a non-terminal failure leaves the section active, so a later processQueue resumes its
    * operation. doMoreWork then wakes doWork, whose checkForFailure rethrows any recorded error.
    */
   private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler =
         new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
      @Override
      public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
         synchronized (_exceptionLock) {
            if (operation.getThrowable() != null) {
               _executionException = operation.getThrowable();
            }
         }
         operation.getWorkDoneSignal().remove(_doneHandler);
         operation.getProgressSignal().remove(_progressHandler);

         if (operation.isFailureTerminal() || _executionException == null) {
            _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
            _operationProgress.remove(operation);
            if (_executionException != null) {
               _getSectionQueue().add((Section) operation.getOwner());
            }
         }

         onSectionDownloadDone(operation);
         doMoreWork();
      }
   };

   /**
    * These flags tell the Operation base class that this download can be cancelled and paused and
    * that it reports determinate progress.
    */
   public BaseFolioDownload() {
      super(true);
      _isCancelable = true;
      _isPausable = true;
      _isDeterminate = true;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void postConstruct() {
      super.postConstruct();
      if (getState().equals(OperationState.CANCELLED)) {
         // A download restored in the cancelled state still has to reset its folio and complete
         _executor.execute(new Runnable() {
            @Override
            public void run() {
               _getFolio().reset(_key);
               try {
                  // A forced completion always ends in unpersist, so the restored row is deleted
                  // once the folio has been reset.
                  triggerCompletion(true);
               } catch (OperationException e) {
                  DpsLog.e(DpsLogCategory.OPERATIONS, e);
               }
            }
         });
      }
   }

   /**
    * Sets the folio to download.
    *
    * @param folio The folio to set
    */
   public void setFolio(Folio folio) {
      // Marking the folio loaded stops _getFolio from replacing this object with a database copy;
      // the folio also becomes the operation's owner.
      this._folio = folio;
      _haveLoadedFolio.set(true);
      super.setOwner(folio);
   }

   @Override
   public FolioDownloadProgress getProgress() {
      // Built lazily under the progress lock, so two first callers cannot both run resetProgress.
      synchronized (_progressLock) {
         if (super.getProgress() == null) {
            resetProgress();
         }
         return super.getProgress();
      }
   }

   @Override
   public void doWork() throws Throwable {
      try {
         // Registered with the download manager before any check, so even a run that fails at once
         // is monitored.
         _downloadManager.monitor(this);
         synchronized (_isFailureTerminalLock) {
            _isFailureTerminal = false;
         }

         if (!_networkUtils.isOnline()) {
            throw new NetworkUnavailableException();
         }

         if (_getFolio() == null) {
            throw new IllegalStateException("setFolio was never called for FolioDownload");
         }
         if (!_getFolio().isCompatible()) {
            throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                  "Attempting to downlaod a " + _getFolio()
                  + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V"
                  + MainApplication.VIEWER_VERSION + ") supports.");
         }

         boolean instantViewingUpdated = false;

         // The Wi-Fi lock is taken before the first network work and released in the finally block
         // on every exit path.
         acquireWifiLock();
         // Schedules a save of the row, and with it the current queues, before any section work
         // starts.
         persist();

         checkForInterruption(false);

         // Record the version from the server as the installed version
         _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

         final long startTime = System.currentTimeMillis();

         // Only a fresh download, with both collections empty, gets every section of the folio; a
         // restored or resumed download keeps the queue it persisted, so sections it has finished
         // are not fetched again.
         if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
            _getSectionQueue().addAll(_getFolio().getSections().values());
         }

         // Exits only when pre-download has completed and no queued or active section remains;
         // failures leave through exceptions from preDownloadIfNecessary, processQueue,
         // checkForInterruption or checkForFailure.
         while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
            preDownloadIfNecessary();

            // update the instant viewing status
            if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn()) {
               if (!instantViewingUpdated) {
                  if (!_folio.getArticles().isEmpty() && _folio.getArticles().size() > 0) {
                     Article article = _folio.getArticles().get(0);
                     if (article != null) {
                        String articleServerId = article.getServerId();
                        String articleVersion = String.valueOf(article.getCurrentServerVersion());
                        // Only call downloadManifest if articleServerId is not null.
                        if (articleServerId != null) {
                           try {
                              ContentProviderLocationReponse cpl =
                                    _instantViewingUtils.downloadManifest(articleServerId, articleVersion, null);
                              // The response's instant-viewable flag is copied onto the folio;
                              // backgroundDownloadFolio runs later only if it is true.
                              _folio.setInstantViewable(_key, cpl.getInstantViewable());
                              // first article is ready...
                              instantViewingUpdated = true;
                           } catch (IOException e) {
                              // can't check yet
                              DpsLog.e(DpsLogCategory.INSTANTVIEWING,
                                    "BaseFolioDownload: downloadManifest Response failed %s", e);
                              instantViewingUpdated = true;
                           }
                        } else {
                           // no server id, nothing to check here.
                           instantViewingUpdated = true;
                        }
                     } else {
                        // issue has no content (yet), so nothing to check here.
                        instantViewingUpdated = true;
                     }
                  } else {
                     // issue has no content (yet), so nothing to check here.
                     instantViewingUpdated = true;
                  }
               }
            }

            // Sections are started only once pre-download has completed in this run.
            if (_preDownloadComplete) {
               try {
                  processQueue();
               } catch (PausedException e) {
                  // If an active section download is paused, we'll end up here.
                  // Simply ignore this and keep going.
               }
            }

            // The wait covers a pre-download that is still paused and an active section still
            // in progress. Either doMoreWork or cancel wakes it, and the loop then re-checks its
            // condition.
            synchronized (_workLock) {
               // With pre-download done and no active section the loop does not wait, so the next
               // pass either starts a queued section or exits.
               if ((!_preDownloadComplete && isPaused()) || !_getActiveSections().isEmpty()) {
                  _workLock.wait();
               }
            }
            // Interruption is checked before failure, then checkForFailure rethrows any error that
            // _doneHandler recorded while this thread waited.
            checkForInterruption();
            checkForFailure();
         }

         // Article assets are fetched only after all sections are done, and only when the manifest
         // check marked the folio instant-viewable.
         if (_folio.isInstantViewable()) {
            backgroundDownloadFolio(_getFolio());
         }

         postDownload();

         DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(),
               (System.currentTimeMillis() - startTime));
      } catch (Throwable t) {
         // The alert is only scheduled here; the original throwable is rethrown unchanged so the
         // Operation machinery sees the real failure.
         handleDownloadException(t);
         throw t;
      } finally {
         releaseWifiLock();
      }
   }

   /**
    * Fetches every article not yet installed and marks each one installed as it succeeds;
    * installed articles add their size to a running total passed to resetProgress. Each first-pass
    * failure gets exactly one retry: with three failures retryCount starts at 3, and if the first
    * fails again it is re-added behind the others and, when reached after three retries, raises
    * DOWNLOAD_ARTICLE_ASSETS_FAILED.
    */
   protected void backgroundDownloadFolio(Folio folio) throws Throwable {
      DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());

      if (!folio.getArticles().isEmpty()) {
         Deque<Article> failedList = new ArrayDeque<Article>();
         Deque<Article> backgroundList = new ArrayDeque<Article>();
         backgroundList.addAll(folio.getArticles());
         // reset the bytes downloaded to the base main bundle bytes downloaded.
         _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(),
               getProgress().getTotalBytes());

         long bytesDownloaded = 0;
         Article article = backgroundList.poll();
         while (article != null) {
            checkForInterruption();

            // only process if we don't have it already
            if (!article.isInstalled()) {
               if (!backgroundDownloadArticle(folio, article)) {
                  failedList.add(article);
               } else {
                  article.setInstalled(_key, true);
                  article.persist();
               }
            } else {
               // accumulate existing articles into total.
               bytesDownloaded += article.getDownloadSize();
               _instantDownloadUtils.resetProgress(bytesDownloaded);
            }
            article = backgroundList.poll();
         }

         // retry this entire list one more time...
         int retryCount = failedList.size();
         article = failedList.poll();
         while (article != null) {
            checkForInterruption();

            if (retryCount <= 0) {
               throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                     "Articles failed to download.");
            }

            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.",
                  article.getServerId());
            if (!article.isInstalled()) {
               if (!backgroundDownloadArticle(folio, article)) {
                  failedList.add(article);
               } else {
                  article.setInstalled(_key, true);
                  article.persist();
               }
            }

            retryCount--;
            article = failedList.poll();
         }
      }
      DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
   }

   /**
    * Returns false when the folio is not instant-viewable or any part of the article failed. The
    * tile lists come from the article if its manifest is already loaded, otherwise from Folio.xml
    * in the article root, which is downloaded first if absent.
    */
   protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException {
      boolean result = true;

      if (!article.getFolio().isInstantViewable()) {
         DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
         result = false;
      } else {
         DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());
         List<Tile> portraitList = null, landscapeList = null;

         // acquire the lists of content to process
         // if we already have the manifest, don't load it again
         if (article.isArticleManifestLoaded()) {
            portraitList = article.getPortraitTiles();
            landscapeList = article.getLandscapeTiles();
         } else {
            File folioXmlFile = null;
            try {
               File aroot = article.getRoot();
               folioXmlFile = _fileUtils.createFile(aroot.getAbsolutePath() + File.separatorChar + "Folio.xml");
               if (!folioXmlFile.exists()) {
                  String articleServerId = article.getServerId();
                  String articleVersion = String.valueOf(article.getCurrentServerVersion());
                  _instantViewingUtils.downloadManifest(articleServerId, articleVersion, folioXmlFile.getPath());
               }

               InputStream folioXmlArticleStream = _streamFactory.createFileInputStream(folioXmlFile);
               ArticleDescriptor ad =
                     _folioXmlReader.readArticleFolioXml(folioXmlArticleStream, aroot, folio.isRightBinding());
               portraitList = ad.portraitTiles;
               landscapeList = ad.landscapeTiles;
            } catch (FolioReaderException fre) {
               // delete file if parsing threw an exception, will force a re-download next time
               if (folioXmlFile != null) {
                  folioXmlFile.delete();
               }
               return false;
            } catch (IOException ioe) {
               // A manifest that cannot be fetched or opened fails this article, which
               // backgroundDownloadFolio then puts in its retry list.
               return false;
            }
         }

         // before anything else, do the toc thumbnail first
         if (article.getTocThumbnail() != null) {
            long toc = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());
            // A negative byte count signals a failed asset; the article is marked failed, but its
            // tiles are still attempted.
            if (toc < 0) {
               result = false;
            } else {
               // update the progress
               _instantDownloadUtils.incBytesDownloaded(toc);
            }
         }

         // process each tile list
         if (portraitList != null) {
            for (Tile t : portraitList) {
               checkForInterruption();
               // The tile call comes before && result so it still runs after an earlier failure;
               // with the operands swapped, short-circuiting would skip every remaining tile.
               result = backgroundDownloadTile(folio, t) && result;
               updateBackgroundDownloadProgress();
            }
         }

         if (landscapeList != null) {
            for (Tile t : landscapeList) {
               checkForInterruption();
               result = backgroundDownloadTile(folio, t) && result;
               updateBackgroundDownloadProgress();
            }
         }

         DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
      }

      return result;
   }

   /**
    * Attempts each present asset of a tile, meaning browse thumbnail, content and scrubber
    * thumbnail, and every overlay, and returns false if any of them failed. A failure does not
    * stop the rest from being tried, and only successful downloads add to the byte count.
    */
   private boolean backgroundDownloadTile(Folio folio, Tile t) throws InterruptedException {
      boolean result = true;

      if (t.browseThumbnail != null && t.browseThumbnail.uri != null) {
         long tb = _instantViewingUtils.backgroundDownloadAsset(folio, t.browseThumbnail.uri.getPath());
         if (tb < 0) {
            result = false;
         } else {
            _instantDownloadUtils.incBytesDownloaded(tb);
         }
      }

      if (t.content != null && t.content.uri != null) {
         long tc = _instantViewingUtils.backgroundDownloadAsset(folio, t.content.uri.getPath());
         if (tc < 0) {
            result = false;
         } else {
            // update the progress
            _instantDownloadUtils.incBytesDownloaded(tc);
         }
      }

      if (t.scrubberThumbnail != null && t.scrubberThumbnail.uri != null) {
         long ts = _instantViewingUtils.backgroundDownloadAsset(folio, t.scrubberThumbnail.uri.getPath());
         if (ts < 0) {
            result = false;
         } else {
            // update the progress
            _instantDownloadUtils.incBytesDownloaded(ts);
         }
      }

      // overlays
      if (!t.overlays.isEmpty()) {
         for (Overlay overlay : t.overlays) {
            checkForInterruption();
            if (!_instantDownloadUtils.handleOverlays(folio, overlay)) {
               result = false;
            }
            updateBackgroundDownloadProgress();
         }
      }
      return result;
   }

   /**
    * Publishes the background byte count as all three counters, but only when the count crosses
    * into a new BYTES_PER_SEGMENT block, so the update rate does not depend on how many small
    * assets are fetched.
    */
   private void updateBackgroundDownloadProgress() {
      long bytesDownloaded = _instantDownloadUtils.getBytesDownloaded();
      long totalBytes;
      long currentBlock = bytesDownloaded / BYTES_PER_SEGMENT;

      // only set progress for screen after a certain threshold, not every xml or asset update.
      if (currentBlock > _instantDownloadUtils.getPreviousBlock()) {
         _instantDownloadUtils.setPreviousBlock(currentBlock);
         FolioDownloadProgress progress = getProgress();
         totalBytes = progress.getTotalBytes();
         DpsLog.d(DpsLogCategory.INSTANTVIEWING,
               "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",
               bytesDownloaded, totalBytes);
         FolioDownloadProgress fp =
               progress.cloneForUpdate(totalBytes, null, bytesDownloaded, bytesDownloaded, bytesDownloaded,
                     FolioDownloadProgress.State.DOWNLOADING);
         // The new block is recorded even when the download is not active, so a skipped update is
         // not replayed later.
         if (OperationState.ACTIVE.equals(getState())) {
            updateProgress(fp);
         }
      }
   }

   /**
    * A PausedException from preDownload leaves _preDownloadComplete false, so doWork waits on
    * _workLock until resume wakes it and the next pass starts pre-download again.
    */
   private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException,
         SectionDownloadException, InterruptedException, IOException {
      if (!_preDownloadComplete) {
         try {
            preDownload();
         } catch (PausedException pe) {
            // If the operation is paused, we'll get here.
            // Just ignore the exception and keep going.
         }
      }
   }


   /**
    * Displays the user facing message of the exception thrown by the download, if it has one
    *
    * @param t Exception thrown by the download
    */
   private void handleDownloadException(Throwable t) {
      // A dialog is shown only for a ViewerException with a user-facing message, raised while
      // LibraryActivity is current and allows native alerts; every other case stays silent.
      if (t instanceof ViewerException) {
         final ViewerException viewerException = (ViewerException) t;
         if (viewerException.getUserFacingErrorMessage() != null) {
            try {
               final Activity currentActivity = MainApplication.getCurrentActivity();
               if (currentActivity instanceof LibraryActivity
                     && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                  currentActivity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        String message = viewerException.getUserFacingErrorMessage();
                        // Errors while building or showing the dialog are swallowed so they cannot
                        // throw out of the UI thread.
                        try {
                           AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                           if (builder != null) {
                              builder.setMessage(message);
                              builder.setNegativeButton(R.string.ok, null);
                              AlertDialog alert = builder.create();
                              // The activity is looked up again on the UI thread because the user
                              // may have left LibraryActivity since the task was posted.
                              final Activity currentActivity = MainApplication.getCurrentActivity();
                              // Only show the alert dialog if LibraryActivity is in foreground.
                              if (currentActivity instanceof LibraryActivity) {
                                 alert.show();
                              }
                           }
                        } catch (Throwable ignored) {

                        }
                     }
                  });
               }
            } catch (Throwable t2) {

            }
         }
      }
   }

   /**
    * cancel
    *
    * @see Operation#cancel()
    */
   @Override
   public boolean cancel() {
      // Each active section's operation is cancelled too; then every waiter on _workLock is woken
      // so doWork sees the cancellation instead of waiting for a section that will not report.
      if (super.cancel()) {
         for (Section section : _getActiveSections()) {
            Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
            if (currentStateChangingOperation != null) {
               currentStateChangingOperation.cancel();
            }
         }

         synchronized (_workLock) {
            _workLock.notifyAll();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * suspend
    *
    * @see Operation#suspend()
    */
   @Override
   public boolean suspend() {
      // Suspension is passed on to the active section operations; unlike cancel, the worker is not
      // woken here.
      if (super.suspend()) {
         for (Section section : _getActiveSections()) {
            Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
            if (currentStateChangingOperation != null) {
               currentStateChangingOperation.suspend();
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * pause
    *
    * @see Operation#pause()
    */
   @Override
   public boolean pause() {
      // A pause requested by checkForFailure happens with _executionException set, so only pauses
      // not caused by a section failure are tracked as pauses.
      if (_executionException == null) {
         // no execution error, so this pause was not caused by a failure
         trackPaused();
      }

      if (super.pause()) {
         DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(),
               _getActiveSections().size());

         for (Section section : _getActiveSections()) {
            Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();

            if (currentStateChangingOperation != null) {
               currentStateChangingOperation.pause();
            }
         }
         // Saving after the cascade records the still-active section, which processQueue resumes
         // on the next run.
         persistIfStarted();
         return true;
      } else {
         return false;
      }
   }

   /**
    * resume
    *
    * @see Operation#resume()
    */
   @Override
   public boolean resume() {
      // Both are cleared before super.resume, so pre-download runs again on the next pass and the
      // old error no longer triggers checkForFailure; they are cleared even if resume is refused.
      _preDownloadComplete = false;
      _executionException = null;
      if (super.resume()) {
         DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(),
               _getActiveSections().size());

         // QUOTA_PENDING is the progress state until the repeated pre-download sets DOWNLOADING.
         updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
         persistIfStarted();
         // Wakes a worker still waiting on _workLock from the pause.
         doMoreWork();
         return true;
      }
      return false;
   }

   /**
    * Add section.
    *
    * @param section the section
    */
   public boolean addSection(Section section) {
      // Accepts only sections of this folio that the subclass wants, and adds each accepted
      // section's size to the requested total: 5,000,000 requested plus a 2,000,000-byte section
      // gives 7,000,000. Returns the queue's add result, or false when the section is rejected.
      if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
         long totalRequestedBytes;
         // Holding the queue's monitor keeps this in step with processQueue's poll, which locks
         // the same object.
         synchronized (_getSectionQueue()) {
            boolean result = _getSectionQueue().add(section);
            totalRequestedBytes = getProgress().getTotalRequestedBytes();
            totalRequestedBytes += section.getDownloadSize();
            updateRequestedBytesProgress(totalRequestedBytes);
            persistIfStarted();
            return result;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes the queues and this row from the executor thread, so the caller does not block. The
    * flag is checked when this is called and again before the write, so nothing is written once
    * unpersist has been requested.
    */
   public void persist() throws SQLException {
      if (!_unpersisted.get()) {
         _executor.execute(new Runnable() {
            @Override
            public void run() {
               DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(),
                     _folio);

               ArrayList<Collection<? extends Content<?>>> collections =
                     new ArrayList<Collection<? extends Content<?>>>(2);
               // Index 0 holds the queue and index 1 the active sections, the order
               // loadSerializedPersistenceData reads them back.
               collections.add(0, _getSectionQueue());
               collections.add(1, _getActiveSections());

               try {
                  _serializedPersistenceData =
                        _persistenceUtils.writeObjectCollectionsForPersistence(collections);
               } catch (IOException e) {
                  // If serialization fails, the row is still written with the previously stored
                  // string.
                  DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                        "There was a problem serializing the Section collections for foliodownload [%s]",
                        BaseFolioDownload.this);
               }

               synchronized (_persistenceLock) {
                  try {
                     if (!_unpersisted.get()) {
                        // createOrUpdate inserts the row the first time and updates it afterwards.
                        getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                     }
                  } catch (SQLException e) {
                     DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                  }
               }
            }
         });
      }
   }

   /**
    * getAndSet lets only the first call schedule a delete; later calls do nothing, and pending
    * persist tasks skip their database write.
    */
   public void unpersist() throws SQLException {
      if (!_unpersisted.getAndSet(true)) {
         _executor.execute(new Runnable() {
            @Override
            public void run() {
               synchronized (_persistenceLock) {
                  try {
                     getInternalDao().delete((T) BaseFolioDownload.this);
                  } catch (SQLException e) {
                     DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                  }
               }
            }
         });
      }
   }

   public Folio getFolio() {
      return _getFolio();
   }

   /**
    * Replaces the id-only foreign folio with the full database row on first use. If the query
    * fails, the id-only object is returned and the next call tries again.
    */
   protected Folio _getFolio() {
      synchronized (_haveLoadedFolio) {
         if (!_haveLoadedFolio.getAndSet(true)) {
            try {
               // setFolio also sets the loaded flag and the owner, so the database copy becomes
               // this operation's owner.
               setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
            } catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
                     _folio.getLocalStorageId());
               _haveLoadedFolio.set(false);
            }

         }
      }
      return _folio;
   }

   /**
    * Called by processQueue for an active section that has no current operation.
    */
   protected abstract void downloadSection(Section section);

   /**
    * Supplies the DAO through which persist writes this object and unpersist deletes it.
    */
   public abstract Dao<T, String> getInternalDao() throws SQLException;

   /**
    * Called by _doneHandler after the active set is updated and before doMoreWork wakes the
    * worker.
    */
   protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

   /**
    * Filters sections both when addSection queues them and when processQueue takes them; a section
    * rejected at take time is dropped from the queue.
    */
   protected abstract boolean shouldDownloadSection(Section section);

   @Override
   protected void cleanUp() {
      try {
         // The persist is only scheduled, so the folio reset below can run before the row is
         // written.
         persist();
      } catch (SQLException e1) {
         DpsLog.e(DpsLogCategory.DATABASE, e1, "Failed to persist BaseFolioDownload during cleanup");
      }
      _getFolio().reset(_key);
   }

   @Override
   protected void triggerCompletion(boolean forced) throws OperationException {
      super.triggerCompletion(forced);
      if (getState() == OperationState.CANCELLED) {
         trackCancel();
      }

      // The row is kept for a pause and for a non-terminal failure in an unforced completion,
      // so that the download can still be resumed. Every other outcome deletes it.
      if (forced || (getState() != OperationState.PAUSED
            && (getState() != OperationState.FAILED || isFailureTerminal()))) {
         try {
            unpersist();
         } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
         }
      }
   }

   /**
    * Every access goes through the lazy load, so persisted sections are present before any caller
    * reads the queue.
    */
   protected PriorityBlockingQueue<Section> _getSectionQueue() {
      loadSerializedPersistenceData();
      return _sectionQueue;
   }

   protected Collection<Section> _getActiveSections() {
      loadSerializedPersistenceData();
      return _activeSections;
   }

   /**
    * Loads the queue of sections and the list of active sections that we saved when the object was persisted.
    */
   @SuppressWarnings("unchecked")
   private void loadSerializedPersistenceData() {
      // The flag is set before decoding, so a failure is logged once and the collections stay
      // empty or partly filled rather than being reread.
      synchronized (_haveLoadedQueues) {
         if (!_haveLoadedQueues.getAndSet(true)) {
            try {
               // A null or empty string leaves both collections empty.
               if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                  byte[] serializedFolioBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                  ByteArrayInputStream bais = new ByteArrayInputStream(serializedFolioBytes);
                  ObjectInputStream ois = new ObjectInputStream(bais);

                  // Lets the reader look up each section by id through the Section DAO.
                  Queryable<Section> queryable = new Queryable<Section>() {
                     @Override
                     public Section queryForId(String sectionId) throws SQLException {
                        return Section.getDao().queryForId(sectionId);
                     }
                  };

                  // The queue must be read before the active sections, matching the order persist
                  // wrote them.
                  _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, queryable);
                  _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, queryable);
                  ois.close();
               }
            } catch (IOException e) {
               DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            } catch (SQLException e) {
               DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            }
         }
      }
   }

   /**
    * Takes a full-mode lock tagged with the DOWNLOAD category name; without an app context or a
    * Wi-Fi service nothing is acquired and the download runs without a lock.
    */
   private void acquireWifiLock() {
      Context appContext = MainApplication.getAppContext();
      if (appContext != null) {
         WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

         if (wifi != null) {
            _wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
            if (!_wifiLock.isHeld()) {
               _wifiLock.acquire();
            }
         }
      }
   }

   private void releaseWifiLock() {
      if (_wifiLock != null && _wifiLock.isHeld()) {
         _wifiLock.release();
      }
   }

   /**
    * Checks that the download may proceed and refreshes the folio from the server before any
    * section starts. Entitlement, allowance, manifest and metadata requests start together on the
    * executor. The space check waits until the entitlement descriptor has been applied, since it
    * reads the folio's format version and sizes. Results are awaited in the order allowance,
    * entitlement, space, manifest, metadata, with interruption checks between them, and task
    * failures arrive wrapped in ExecutionException.
    */
   @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
   private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException,
         SectionDownloadException, PausedException, InterruptedException, IOException {
      checkForInterruption(true);

      final Callable<Boolean> verifyDownload = new Callable<Boolean>() {
         @Override
         public Boolean call() throws Exception {
            return _distributionService.verifyDownloadAllowed();
         }
      };
      FutureTask<Boolean> verifyDownloadTask = new FutureTask<Boolean>(verifyDownload);

      final Callable<EntitlementVerificationResponse> verifyEntitlement =
            new Callable<EntitlementVerificationResponse>() {
               @Override
               public EntitlementVerificationResponse call() throws Exception {
                  return (_distributionService.verifyEntitlement(_getFolio()));
               }
            };
      FutureTask<EntitlementVerificationResponse> verifyEntitlementTask =
            new FutureTask<EntitlementVerificationResponse>(verifyEntitlement);

      final Callable<FolioDownloadException> checkSpace = new Callable<FolioDownloadException>() {
         @Override
         public FolioDownloadException call() throws Exception {
            FolioDownloadException downloadException = null;

            // A format version below the minimum parseable one fails before any storage check.
            if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
               downloadException =
                     new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                           "Attempting to download a " + _folio + "which format version ("
                                 + _folio.getFormatVersion() + ") is smaller than the min version("
                                 + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
            } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
               downloadException =
                     new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                           "External storage is not present! Cannot download content.");
            } else if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
               downloadException =
                     new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                           "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
            } else {
               StatFs folioStat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
               StatFs tempFileStat =
                     _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());

               long folioAvailableBlocks;
               long folioBlockSize;
               long tempFileAvailableBlocks;
               long tempFileBlockSize;

               // The long-returning StatFs methods exist only from API 18, hence the version
               // branch and the TargetApi annotation.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                  folioAvailableBlocks = folioStat.getAvailableBlocks();
                  folioBlockSize = folioStat.getBlockSize();
                  tempFileAvailableBlocks = tempFileStat.getAvailableBlocks();
                  tempFileBlockSize = tempFileStat.getBlockSize();
               } else {
                  folioAvailableBlocks = folioStat.getAvailableBlocksLong();
                  folioBlockSize = folioStat.getBlockSizeLong();
                  tempFileAvailableBlocks = tempFileStat.getAvailableBlocksLong();
                  tempFileBlockSize = tempFileStat.getBlockSizeLong();
               }

               // Equal free-block counts are taken to mean the folio and temp files share one
               // volume, which must then hold both the download and the unpacked content: 1,000
               // free blocks of 4,096 bytes give 4,096,000 bytes, short of a 1,500,000-byte
               // download plus 3,000,000 uncompressed.
               if (folioAvailableBlocks == tempFileAvailableBlocks) {
                  long folioFreeSize = folioAvailableBlocks * folioBlockSize;

                  if (folioFreeSize < _getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize()) {
                     downloadException =
                           new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                 "There is not enough space to download " + _getFolio());
                  }
               } else {
                  // On separate volumes each is checked alone: the temp volume against the
                  // download size and the folio volume against the uncompressed size.
                  long tempFileFreeSize = tempFileAvailableBlocks * tempFileBlockSize;
                  long folioFreeSize = folioAvailableBlocks * folioBlockSize;

                  if (tempFileFreeSize < _getFolio().getDownloadSize()
                        || folioFreeSize < _getFolio().calculateUncompressedSize()) {
                     downloadException =
                           new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                 "There is not enough space to download " + _getFolio());
                  }
               }
            }

            // The problem is returned rather than thrown, so it reaches preDownload as a value
            // instead of wrapped in an ExecutionException.
            return (downloadException);
         }
      };
      FutureTask<FolioDownloadException> spaceTask = new FutureTask<FolioDownloadException>(checkSpace);

      FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
      FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

      _executor.execute(verifyEntitlementTask);
      _executor.execute(verifyDownloadTask);
      _executor.execute(manifestTask);
      _executor.execute(metadataTask);

      try {
         // The allowance result is awaited first, so an exhausted account fails before the
         // entitlement result is used.
         if (!verifyDownloadTask.get()) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                  "It appears that this publisher account has run out of downloads.");
         }
         checkForInterruption(true);
         _entitlementResponse = verifyEntitlementTask.get();
         checkForInterruption(true);
         if (_entitlementResponse == null) {
            throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                  "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
         } else {
            // The entitlement descriptor updates the folio before the space task runs, which is
            // why that task is started only here.
            _getFolio().updateWith(_key, _entitlementResponse.folioDescriptor);
            _executor.execute(spaceTask);
            checkForInterruption(true);
            FolioDownloadException spaceException = spaceTask.get();
            if (spaceException != null) {
               throw spaceException;
            }
         }

         checkForInterruption(true);

         // Sums the queued sections' sizes: three queued sections of 1,000,000 bytes give
         // 3,000,000 as the requested total for a fresh download.
         long totalSize = 0;
         Iterator<Section> iterator = _getSectionQueue().iterator();
         while (iterator.hasNext()) {
            totalSize += iterator.next().getDownloadSize();
         }
         Long totalRequestedBytes = null;
         // this might be a resume download scenario which is why we're checking to see if the requested bytes has been
         // set; if it has been set, keep it
         if (getProgress().getTotalRequestedBytes() <= 0) {
            totalRequestedBytes = totalSize;
         }

         // Total bytes come from the folio's full download size, while the requested total covers
         // only queued sections; null keeps a requested total set earlier.
         updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), totalRequestedBytes, null, null,
               null, FolioDownloadProgress.State.METADATA));

         trackStartResume();

         FolioDescriptor manifestFolioDescriptor = manifestTask.get();
         checkForInterruption(true);
         // A null descriptor is tracked as a failure and thrown, like the causes unwrapped below.
         if (manifestFolioDescriptor == null) {
            ManifestRetrievalFailedException ex =
                  new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            trackFailure(ex);
            throw ex;
         } else {
            _getFolio().updateWith(_key, manifestFolioDescriptor);
         }

         checkForInterruption(true);
         FolioDescriptor metadataFolioDescriptor = metadataTask.get();
         checkForInterruption(true);
         if (metadataFolioDescriptor == null) {
            MetadataRetrievalFailedException ex =
                  new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            trackFailure(ex);
            throw ex;
         } else {
            _getFolio().updateWith(_key, metadataFolioDescriptor);
         }
      } catch (ExecutionException e) {
         // These three causes are tracked and rethrown with their own type.
         Throwable cause = e.getCause();
         if (cause instanceof IllegalArgumentException) {
            trackFailure(cause);
            throw (IllegalArgumentException) cause;
         } else if (cause instanceof ManifestRetrievalFailedException) {
            trackFailure(cause);
            throw (ManifestRetrievalFailedException) cause;
         } else if (cause instanceof MetadataRetrievalFailedException) {
            trackFailure(cause);
            throw (MetadataRetrievalFailedException) cause;
         } else {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            // An IOException cause keeps its type, so callers of doWork see the I/O error; any
            // other cause becomes a generic UNKNOWN_ERROR download exception.
            if (cause instanceof IOException) {
               throw (IOException) cause;
            }
            throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR,
                  "Caught unexpected pre-download exception");
         }
      }

      checkForInterruption(true);

      // The folio is saved off-thread, so pre-download completes without waiting for the database.
      _executor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               _getFolio().persist();
            } catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
            }
         }
      });

      // Reached only after every check has passed; this call is what marks pre-download complete.
      preDownloadExtra();
   }

   /**
    * Subclasses can override this hook; an override that does not set _preDownloadComplete makes
    * doWork run preDownload again on each loop pass.
    */
   protected void preDownloadExtra() {
      updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
      _preDownloadComplete = true;
   }

   /**
    * The task is only constructed here; it runs when preDownload hands it to the executor, as does
    * the metadata task below.
    */
   private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
      final Callable<FolioDescriptor> retrieveManifest = new Callable<FolioDescriptor>() {
         @Override
         public FolioDescriptor call() throws Exception {
            return (_distributionService.retrieveManifest(_folio));
         }
      };

      return new FutureTask<FolioDescriptor>(retrieveManifest);
   }

   private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
      final Callable<FolioDescriptor> retrieveMetadata = new Callable<FolioDescriptor>() {
         @Override
         public FolioDescriptor call() throws Exception {
            return (_distributionService.retrieveMetadata(_folio));
         }
      };

      return new FutureTask<FolioDescriptor>(retrieveMetadata);
   }

   /**
    * Relies on _entitlementResponse from preDownload for the nonce. The folio is marked installed
    * and viewable only after the server accepts the completion.
    */
   protected void postDownload() throws FolioDownloadException {
      // update state
      updateProgressState(FolioDownloadProgress.State.NONCE);

      // notify server
      if (!_distributionService.sendDownloadComplete(_getFolio(), _entitlementResponse.downloadCompleteNonce)) {
         // A rejected completion fails the whole download, even though every section has been
         // fetched.
         throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
               "Failed to send download complete");
      }

      updateProgressState(FolioDownloadProgress.State.COMPLETED);

      trackComplete();

      _getFolio().setInstalled(_key, true);
      _getFolio().setViewable(_key, true);
   }

   /**
    * Called from postDownload once the server accepts the completion.
    */
   protected abstract void trackComplete();

   /**
    * Called from preDownload once the allowance, entitlement and space checks pass, before the
    * manifest result is read.
    */
   protected abstract void trackStartResume();

   /**
    * Called from checkForFailure with a section error just before it is rethrown.
    */
   protected abstract void trackRecoverableError(Throwable e);

   /**
    * Called from preDownload for manifest, metadata and argument failures.
    */
   protected abstract void trackFailure(Throwable e);

   /**
    * Called from pause unless a section error caused the pause.
    */
   protected abstract void trackPaused();

   protected abstract void trackPausedByAnotherDownload();

   /**
    * Called from triggerCompletion when the download ends cancelled.
    */
   protected abstract void trackCancel();

   /**
    * Reattaches to the active section, fills the single slot from the queue, then schedules a save
    * of the changed queues. An active section with no operation gets a new download, an inactive
    * operation is watched and resumed, and a running one is only watched, so its completion still
    * reaches _doneHandler.
    */
   private void processQueue() throws InterruptedException {
      checkForInterruption(true);

      synchronized (this) {
         if (!_getActiveSections().isEmpty()) {
            for (Section section : _getActiveSections()) {
               Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
               if (currentStateChangingOperation == null) {
                  downloadSection(section);
               } else if (!currentStateChangingOperation.isActive()) {
                  watchOperation(section);
                  currentStateChangingOperation.resume();
               } else {
                  watchOperation(section);
               }
            }
         }

         // only one section is downloaded at a time
         while (_getActiveSections().size() < 1) {
            Section nextSection;
            synchronized (_getSectionQueue()) {
               nextSection = _getSectionQueue().poll();
            }
            if (nextSection == null) {
               return;
            } else if (shouldDownloadSection(nextSection)) {
               _getActiveSections().add(nextSection);
               Operation currentStateChangingOperation = nextSection.getCurrentStateChangingOperation();
               if (currentStateChangingOperation != null) {
                  // resume the existing operation and watch it
                  watchOperation(nextSection);
                  currentStateChangingOperation.resume();
               } else {
                  downloadSection(nextSection);
               }
            }
         }
      }
      try {
         persist();
      } catch (SQLException e) {
         DpsLog.e(DpsLogCategory.DATABASE, e,
               "There was a problem persisting the queue changes for foliodownload [%s]", this);
      }
   }

   /**
    * Only BaseSectionDownload operations get the handlers; any other operation type runs
    * unwatched, so its progress and completion never reach this download.
    */
   protected void watchOperation(Section nextSection) {
      Operation currentStateChangingOperation = nextSection.getCurrentStateChangingOperation();
      if (currentStateChangingOperation instanceof BaseSectionDownload) {
         BaseSectionDownload download = (BaseSectionDownload) currentStateChangingOperation;
         download.getProgressSignal().add(_progressHandler);
         download.getWorkDoneSignal().add(_doneHandler);
      }
   }

   /**
    * notify wakes a single waiter, which is doWork's thread when it is parked in the loop.
    */
   private void doMoreWork() {
      synchronized (_workLock) {
         _workLock.notify();
      }
   }

   /**
    * Copies the total and the three counters from the given progress, leaving the requested bytes
    * and the state as they were.
    */
   private void updateDownloadProgress(DownloadProgress downloaded) {
      synchronized (_progressLock) {
         FolioDownloadProgress progress =
               getProgress().cloneForUpdate(downloaded.getTotalBytes(), null, downloaded.getBytesDownloaded(),
                     downloaded.getBytesExtracted(), downloaded.getBytesValidated(), null);
         updateProgress(progress);
      }
   }

   protected void updateProgressState(FolioDownloadProgress.State state) {
      synchronized (_progressLock) {
         updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
      }
   }

   protected void updateRequestedBytesProgress(long requestedBytes) {
      synchronized (_progressLock) {
         updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
      }
   }

   /**
    * A FAILED state while the loop still runs is treated as an internal error. Otherwise a
    * recorded section error pauses the folio download, which also pauses the active section
    * operations, is tracked as recoverable and is rethrown out of doWork.
    */
   private void checkForFailure() throws Throwable {
      OperationState state = getState();
      if (state == OperationState.FAILED) {
         throw new IllegalStateException(
               "FolioDownload appears to have failed but the thread is still executing!");
      } else {
         synchronized (_exceptionLock) {
            if (_executionException != null) {
               pause();
               trackRecoverableError(_executionException);
               throw _executionException;
            }
         }
      }
   }

   /**
    * Rebuilds folio progress from scratch: the downloaded count is the bytes each active section
    * operation has fetched plus the full size of every installed section. An active section at
    * 300,000 bytes and two installed sections of 1,000,000 each give 2,300,000. Each active
    * operation's progress is also stored as the baseline for _progressHandler deltas.
    */
   private void resetProgress() {
      FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

      long bytesDownloaded = 0;
      for (Section activeSection : _getActiveSections()) {
         // Sections taken from the persisted data are linked back to this folio before their
         // operations are read.
         activeSection.associateFolio(_getFolio());

         if (activeSection.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
            BaseSectionDownload downloadOperation =
                  (BaseSectionDownload) activeSection.getCurrentStateChangingOperation();
            BaseSectionDownload.Progress downloadProgress = downloadOperation.getProgress();
            bytesDownloaded += downloadProgress.getBytesDownloaded();
            _operationProgress.put((Operation<BaseSectionDownload.Progress>) downloadOperation, downloadProgress);
         }
      }

      for (Section section : _getFolio().getSections().values()) {
         if (section.isInstalled()) {
            bytesDownloaded += section.getDownloadSize();
         }
      }

      progress.setBytesDownloaded(bytesDownloaded);

      setProgress(progress);
   }

   /**
    * Skips the save until the operation has started, so pause, resume or addSection on a download
    * that never ran write nothing.
    */
   protected void persistIfStarted() {
      if (_started.get()) {
         try {
            persist();
         } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
         }
      }
   }

   /**
    * Builds a display label: a title of Weekly, product id p1 and issue id 42 give "Weekly: p1:
    * 42".
    */
   public String getFolioName() {
      return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
   }
}
