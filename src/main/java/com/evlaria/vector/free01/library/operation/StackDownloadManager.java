package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.signal.Signal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one folio download active at a time. The download that started last is on top of the
 * stack and runs; the ones below it are paused. When the top one finishes, the next one that this
 * manager paused is resumed. Downloads the user paused stay paused.
 */
public class StackDownloadManager implements DownloadManager {

    /**
     * Top of the stack first.
     */
    private final Deque<BaseFolioDownload<?>> _downloads = new ArrayDeque<BaseFolioDownload<?>>();

    /**
     * The downloads this manager paused, which it resumes in turn.
     */
    private final Set<BaseFolioDownload<?>> _pausedDownloads = new HashSet<BaseFolioDownload<?>>();

    private final Signal.Handler<Operation<FolioDownloadProgress>> _workDoneHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            remove((BaseFolioDownload<?>) operation);
        }
    };

    public StackDownloadManager(MainApplication application) {
    }

    /**
     * Puts the download on top and pauses every other running one. Called each time a download's
     * doWork starts, so a restarted download comes back on top.
     */
    @Override
    public synchronized void monitor(BaseFolioDownload<?> folioDownload) {
        _downloads.remove(folioDownload);
        _pausedDownloads.remove(folioDownload);

        for (BaseFolioDownload<?> download : _downloads) {
            if (!download.isPaused() && download.pause()) {
                _pausedDownloads.add(download);
                download.trackPausedByAnotherDownload();
            }
        }

        _downloads.push(folioDownload);
        folioDownload.getWorkDoneSignal().add(_workDoneHandler);
    }

    @Override
    public synchronized void informOfArchive(Folio folio) {
        for (BaseFolioDownload<?> download : new ArrayList<BaseFolioDownload<?>>(_downloads)) {
            if (download.getFolio() == folio) {
                remove(download);
            }
        }
    }

    @Override
    public synchronized void clearDownloadQueueExceptTop() {
        BaseFolioDownload<?> top = _downloads.poll();
        for (BaseFolioDownload<?> download : _downloads) {
            download.getWorkDoneSignal().remove(_workDoneHandler);
        }
        _downloads.clear();
        _pausedDownloads.clear();
        if (top != null) {
            _downloads.push(top);
        }
    }

    /**
     * Drops the download. If it was on top, the first download below it that this manager paused
     * moves to the top and is resumed.
     */
    private synchronized void remove(BaseFolioDownload<?> folioDownload) {
        folioDownload.getWorkDoneSignal().remove(_workDoneHandler);
        boolean wasTop = _downloads.peek() == folioDownload;
        _downloads.remove(folioDownload);
        _pausedDownloads.remove(folioDownload);

        if (wasTop) {
            for (BaseFolioDownload<?> download : _downloads) {
                if (_pausedDownloads.remove(download)) {
                    _downloads.remove(download);
                    _downloads.push(download);
                    download.resume();
                    break;
                }
            }
        }
    }
}
