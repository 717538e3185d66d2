package com.evlaria.vector.free01.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.exceptions.OperationException;
import com.evlaria.vector.free01.library.operation.exceptions.SectionDownloadException;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.persistence.Persistable;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.persistence.PostConstruct;
import com.evlaria.vector.free01.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one {@link Section}, running up to _numSimultaneousPartDownloads
 * {@link PartDownload}s at once. The section is marked installed once every queued part is
 * installed. Part failures are gathered into one {@link SectionDownloadException}; such a failure
 * is not terminal, so the row stays and resume() runs the section again.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress>
        implements Persistable, PostConstruct {

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    PersistenceUtils _persistenceUtils;

    @Inject
    OperationFactory _operationFactory;

    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;
    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    /**
     * Parts still to download, highest download priority first.
     */
    protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();

    /**
     * Parts whose PartDownload is running. Its iterators are weakly consistent, so the part
     * handlers may remove entries while pause, resume or cancel walk it.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ConcurrentLinkedQueue<FolioPart<?>>();

    /**
     * Set by reprioritizeArticle. The next free slot goes to this article ahead of the queue order.
     */
    protected Article _prioratizedArticle = null;

    protected int _numSimultaneousPartDownloads = 2;

    private final List<Throwable> _throwables = new ArrayList<Throwable>();

    /**
     * doWork waits on this while parts run. Part completion, resume, cancel and suspend wake it.
     */
    private final Object _workLock = new Object();
    private boolean _moreWork = false;

    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Adds each part's progress to this section's progress as the change since its last report.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            PartDownload.Progress partProgress = operation.getProgress();
            synchronized (_progressLock) {
                PartDownload.Progress previous = Progress._partProgressMap.put((FolioPart<?>) operation.getOwner(), partProgress);
                Progress progress = getProgress().clone();
                progress._bytesDownloaded += partProgress.getBytesDownloaded() - (previous == null ? 0 : previous.getBytesDownloaded());
                progress._bytesValidated += partProgress.getBytesValidated() - (previous == null ? 0 : previous.getBytesValidated());
                progress._bytesExtracted += partProgress.getBytesExtracted() - (previous == null ? 0 : previous.getBytesExtracted());
                updateProgress(progress);
            }
        }
    };

    /**
     * Runs once the part's operation has left the part, so a new PartDownload may be created for
     * it.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            operation.getProgressSignal().remove(_partProgressHandler);
            FolioPart<?> part = (FolioPart<?>) operation.getOwner();
            boolean installed = part.isInstalled();

            if (operation.getState() == OperationState.FAILED) {
                synchronized (_throwables) {
                    _throwables.add(operation.getThrowable());
                }
            } else if (installed) {
                Progress._partProgressMap.remove(part);
            } else if (operation.isSuspended()) {
                // A suspended part (see SectionDownload.reprioritizeArticle) goes back into the
                // queue, so it is downloaded later in this run.
                synchronized (_downloadQueue) {
                    if (!_downloadQueue.contains(part)) {
                        _downloadQueue.add(part);
                    }
                }
            }
            _activeDownloads.remove(part);

            // A failed part leaves its content missing, so only an installed one counts as done.
            if (installed) {
                notifyOthersPartDone();
            }
            doMoreWork();
        }
    };

    /**
     * Wakes doWork when the operation of a part from a previous run leaves it, so the part starts.
     */
    private final Signal.Handler<Operation<?>> _previousOperationRemovedHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(Operation<?> operation) {
            doMoreWork();
        }
    };

    protected BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * Sets the section to download and makes it the owner of this operation.
     */
    public void setSection(Section section) {
        _section = section;
        // The section given here is complete, so _getSection() must not reload it.
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * Replaces the id-only foreign section with the full database row on first use.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s",
                            _section.getLocalStorageId());
                    _haveLoadedSection.set(false);
                }
            }
        }
        return _section;
    }

    protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
        return _downloadQueue;
    }

    /**
     * Progress is built by createQueuesAndProgress on first access.
     */
    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                createQueuesAndProgress();
            }
            return super.getProgress();
        }
    }

    @Override
    protected void doWork() throws Throwable {
        // A failed section stays with its folio download, which resumes it.
        synchronized (_isFailureTerminalLock) {
            _isFailureTerminal = false;
        }
        synchronized (_throwables) {
            _throwables.clear();
        }

        createQueuesAndProgress();
        preDownloadSection();

        while (true) {
            checkForInterruption();

            synchronized (_workLock) {
                _moreWork = false;
            }
            boolean done;
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    startPartDownloads();
                    done = _activeDownloads.isEmpty() && _downloadQueue.isEmpty();
                }
            }
            if (done) {
                break;
            }

            synchronized (_workLock) {
                while (!_moreWork) {
                    _workLock.wait();
                }
            }
        }

        synchronized (_throwables) {
            if (!_throwables.isEmpty()) {
                throw new SectionDownloadException("Failed to download " + _throwables.size() + " part(s) of "
                        + _getSection(), new ArrayList<Throwable>(_throwables));
            }
        }

        _getSection().setInstalled(_key, true);
    }

    /**
     * Fills the free slots from the queue. Installed parts and parts already running are skipped.
     * A part whose previous operation has not left it yet goes back into the queue, and doWork
     * runs again once that operation is removed.
     */
    private void startPartDownloads() {
        List<FolioPart<?>> heldParts = new ArrayList<FolioPart<?>>();
        while (_activeDownloads.size() < _numSimultaneousPartDownloads && !_downloadQueue.isEmpty()) {
            FolioPart<?> part = null;
            if (_prioratizedArticle != null && _downloadQueue.remove(_prioratizedArticle)) {
                part = _prioratizedArticle;
            } else {
                part = _downloadQueue.poll();
            }
            _prioratizedArticle = null;

            Operation previous = part.getCurrentStateChangingOperation();
            if (part.isInstalled() || _activeDownloads.contains(part)) {
                continue;
            }
            if (previous != null) {
                heldParts.add(part);
                previous.getRemovedSignal().addOnce(_previousOperationRemovedHandler);
                // The operation may have left the part before the handler was added.
                if (part.getCurrentStateChangingOperation() != previous) {
                    doMoreWork();
                }
                continue;
            }

            PartDownload download = _operationFactory.createPartDownload(part);
            _activeDownloads.add(part);
            download.getProgressSignal().add(_partProgressHandler);
            download.getRemovedSignal().addOnce(_partDoneHandler);
            try {
                download.start(_executor);
            } catch (DoubleStartException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e);
            }
        }
        _downloadQueue.addAll(heldParts);
    }

    private void doMoreWork() {
        synchronized (_workLock) {
            _moreWork = true;
            _workLock.notifyAll();
        }
    }

    /**
     * Queues the parts that are not installed and builds the progress. Installed parts count as
     * done, and a part with an earlier partial download counts with what it reported last.
     */
    protected void createQueuesAndProgress() {
        long bytesDownloaded = 0;
        long bytesValidated = 0;
        long bytesExtracted = 0;

        synchronized (_downloadQueue) {
            for (FolioPart<?> part : _getSection().getPartsMap().values()) {
                if (part.isInstalled()) {
                    bytesDownloaded += part.getDownloadSize();
                    bytesValidated += part.getDownloadSize();
                    bytesExtracted += part.getDownloadSize();
                } else {
                    if (!_downloadQueue.contains(part) && !_activeDownloads.contains(part)) {
                        _downloadQueue.add(part);
                    }
                    PartDownload.Progress partProgress = Progress._partProgressMap.get(part);
                    if (partProgress != null) {
                        bytesDownloaded += partProgress.getBytesDownloaded();
                        bytesValidated += partProgress.getBytesValidated();
                        bytesExtracted += partProgress.getBytesExtracted();
                    }
                }
            }
        }

        Progress progress = new Progress(_getSection(), _getSection().getDownloadSize());
        progress._bytesDownloaded = bytesDownloaded;
        progress._bytesValidated = bytesValidated;
        progress._bytesExtracted = bytesExtracted;
        updateProgress(progress);
    }

    /**
     * Runs in doWork after createQueuesAndProgress and before the first part starts.
     */
    protected void preDownloadSection() {
    }

    /**
     * Called each time a part has been downloaded and installed.
     */
    protected void notifyOthersPartDone() {
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.pause();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.resume();
                }
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.cancel();
                }
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        if (super.suspend()) {
            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> operation = part.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.suspend();
                }
            }
            doMoreWork();
            return true;
        }
        return false;
    }

    /**
     * Writes this row. Once unpersist has run, nothing is written again.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        synchronized (_persistenceLock) {
            if (!_unpersisted.get()) {
                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getInternalDao().delete((T) this);
            }
        }
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    @Override
    protected void triggerCompletion(boolean forced) throws OperationException {
        super.triggerCompletion(forced);

        // The row is kept for a pause and a non-terminal failure, so that the section can be
        // resumed.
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
     * Byte counts of a section download. Each report is a new object, so a reader may keep one as
     * a baseline.
     */
    public static class Progress implements Cloneable {
        /**
         * The last progress reported by each part's download, kept across section downloads.
         */
        static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap =
                new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        private final Section _section;
        private final long _totalBytes;
        long _bytesDownloaded = 0;
        long _bytesValidated = 0;
        long _bytesExtracted = 0;

        public Progress(Section section, long totalBytes) {
            _section = section;
            _totalBytes = totalBytes;
        }

        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        public long getBytesValidated() {
            return _bytesValidated;
        }

        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        public long getTotalBytes() {
            return _totalBytes;
        }

        @Override
        public Progress clone() {
            try {
                return (Progress) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
