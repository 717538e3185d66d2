/*
 * Downloads every part of a section that is not yet installed, and stores itself in a table
 * through an ORMLite DAO. Before any parts are fetched, preDownloadSection saves the operation,
 * sets the section's installed version to the current server version, and refills the download
 * queue with the uninstalled parts. It also records whether a high-priority part is pending. Each
 * time a part finishes, notifyOthersPartDone fires a one-shot signal once no high-priority part is
 * active or at the head of the queue. reprioritizeArticle marks one article as prioritized,
 * suspends other active part downloads, rebuilds the queue and resumes with a single simultaneous
 * download.
 */
package com.evlaria.vector.free01.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.OtherFolioPart;
import com.evlaria.vector.free01.model.vo.DownloadPriority;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.persistence.Persistable;
import com.evlaria.vector.free01.persistence.PostConstruct;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.sql.SQLException;

/**
 * A Section {@link Operation} that downloads the entire {@link Section} contents.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct {

    /**
     * Shared by every SectionDownload instance and created on the first getDao call.
     */
    private static Dao<SectionDownload, String> _dao = null;

    /**
     * Returns the cached DAO, building it from the persistence manager on the first call. If
     * creation throws SQLException, the field stays null, so the next call tries again.
     */
    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

    @Override
    protected void notifyOthersPartDone() {
        // The flag is armed only in preDownloadSection and cleared here before dispatch, so the
        // signal fires at most once per preDownloadSection run. That happens on the first part
        // completion after no high-priority part remains active or at the head of the queue.
        if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
            _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }


    /**
     * No-argument constructor, so that ORMLite can instantiate rows read from the table.
     */
    SectionDownload() {
    }

    /**
     * Returns false only when the folio is not viewable. Otherwise it returns true, even when the
     * article is already installed or already next in the queue, in which case nothing changes.
     */
    boolean reprioritizeArticle(Article article) {
        boolean priortized = true;
        if (_getSection().getFolio().isViewable()) {
            if (!article.isInstalled() && _downloadQueue.peek() != article) {
                _prioratizedArticle = article;
                synchronized (_activeDownloads) {

                    boolean found = false;
                    // Keeps the article's own live operation and suspends the operation of every
                    // other active part. Example: if the active parts are the article (running)
                    // and part B, then B is suspended and only the article is put back into the
                    // active set.
                    for (FolioPart part : _activeDownloads) {
                        Operation operation = part.getCurrentStateChangingOperation();
                        if (part.equals(article) && operation != null && !operation.isCancelled() && !operation.isSuspended()) {
                            found = true;
                        } else if (operation != null) {
                            operation.suspend();
                        }
                    }
                    // The active set is rebuilt so that it holds only the article, and only when
                    // the article was found running. Otherwise the set stays empty and the article
                    // must come from the queue.
                    _activeDownloads.clear();
                    if (found) {
                        // Being found means the operation was neither cancelled nor suspended, but
                        // it may still be inactive, so it is resumed here.
                        if (!article.getCurrentStateChangingOperation().isActive()) {
                            article.getCurrentStateChangingOperation().resume();
                        }
                        _activeDownloads.add(article);
                    }
                }
                synchronized (_downloadQueue) {
                    // The operation is paused before the queue is emptied and refilled from the
                    // section's uninstalled parts. The resume call below restarts it.
                    setState(OperationState.PAUSED);
                    _downloadQueue.clear();
                    for (FolioPart part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled()) {
                            _downloadQueue.add(part);
                        }
                    }
                }
                // From here on only one part downloads at a time. Nothing in this method restores
                // the earlier limit.
                _numSimultaneousPartDownloads = 1;
                resume();
            }
        } else {
            priortized = false;
        }
        return priortized;
    }

    @Override
    public void postConstruct() {
        // Only rows that already have an id go into the DAO object cache. A cache failure is
        // logged and construction still continues.
        if(getId() != null) {
            try {
                ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
                objectCache.silentPut(SectionDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
            }
        }
        super.postConstruct();

        // Created after super.postConstruct, so getPriorityDownloadDoneSignal returns null until
        // postConstruct has run.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
        return _highPriorityDoneSignal;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void preDownloadSection() {
        try {
            // If persist throws, the installed-version update and the queue rebuild are both
            // skipped, and the exception is only logged.
            persist();
            //set the installed version of the section to the server version before the parts are downloaded
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

            //Make sure we don't have parts that are already done
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    // The queue is rebuilt from the section's parts so that installed parts are
                    // dropped. Both locks are held because hasHighPriorityPart reads both the
                    // active set and the queue head.
                    _downloadQueue.clear();
                    for (FolioPart part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled()) {
                            _downloadQueue.add(part);
                        }
                    }

                    // Arms the one-shot signal only when a high-priority part is active or first
                    // in the queue at this moment.
                    _shouldNotifyHighPriorityDone = hasHighPriorityPart();
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    private boolean _shouldNotifyHighPriorityDone = false;
    /**
     * Checks every active part, then only the head of the queue, so a high-priority part deeper in
     * the queue is not seen. Returns false when the active set and the queue are both empty.
     */
    private boolean hasHighPriorityPart() {
        synchronized (_activeDownloads) {
            for (FolioPart part : _activeDownloads) {
                if (isHighPriorityPart(part)) {
                    return true;
                }
            }
        }
        FolioPart<?> peek = _getDownloadQueue().peek();
        return peek != null && isHighPriorityPart(peek);
    }

    private boolean isHighPriorityPart(FolioPart<?> part) {
        // A part counts as high priority if its download priority is HIGH, if it is any
        // OtherFolioPart, or if it is the Article with index 0.
        return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
               part instanceof OtherFolioPart ||
               (part instanceof Article && ((Article)part).getIndex() == 0);
    }
}
