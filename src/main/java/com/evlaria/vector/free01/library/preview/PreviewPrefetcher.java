/*
 * Runs the prefetch as a single chain of asynchronous steps: each FutureTask's done() hook, or the
 * load future's done signal, schedules the step after it, so one prefetcher has one step pending
 * at a time. The iterator, current orientation and other-orientation flag are shared by these
 * steps on executor threads and are read and changed under the prefetcher's monitor. Call start()
 * once after construction. cancel() only stops further steps from being scheduled; a step already
 * running finishes.
 */
package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Populates a preview cache in the background with previews of the given folios, first in the
 * starting orientation, then in the other one. Each step schedules the next one on the executor:
 * trim the cache, find the next uncached descriptor, load its preview, cache it, and repeat.
 * The done signal is dispatched when there is nothing left to fetch or a task was cancelled.
 */
class PreviewPrefetcher {
    /**
     * Volatile because cancel() is not synchronized and the flag is read on executor threads; each
     * schedule method checks it before queuing anything.
     */
    private volatile boolean _cancelled = false;

    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    /**
     * Each getNext() takes a new value from a shared increasing counter, so prefetch loads with
     * the same reason run in the order they were scheduled.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    /**
     * A width of zero or less turns that orientation off, because hasNextDescriptor and
     * getNextDescriptor only use a width above 0.
     */
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    // mutable state
    BackgroundExecutor _executor;
    private Orientation _currentOrientationToFetch; // the orientation currently being fetched.
    private boolean _shouldCacheOtherOrientation; // whether the other orientation still has to be fetched.
    /**
     * Walks _foliosToCache for the current orientation; switchToOtherOrientation replaces it with
     * a fresh iterator over the same list.
     */
    private Iterator<Folio> _folioIterator;

    /**
     * The folio list is stored, not copied, and iterated once per orientation.
     */
    PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth,
                      List<Folio> prefetchFolioList, Orientation startingOrientation, SignalFactory signalFactory,
                      BackgroundExecutor executor) {
        this._cache = cache;
        this._previewProvider = previewProvider;
        this._loadPriorityGenerator = loadPriorityGenerator;
        this._portraitWidth = portraitWidth;
        this._landscapeWidth = landscapeWidth;
        this._foliosToCache = prefetchFolioList;
        this._currentOrientationToFetch = startingOrientation;
        this._doneSignal = signalFactory.createSignal();
        this._executor = executor;
        // Starts true so the other orientation is visited once after the starting one runs out.
        this._shouldCacheOtherOrientation = true;
        this._folioIterator = prefetchFolioList.iterator();
    }

    /**
     * Starts the prefetcher by scheduling a cache trim on the executor.
     */
    public synchronized void start() {
        // Cancelling is one-way.
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        // this is the task to trim the cache, which begins the fetch
        Callable<Void> clearCacheTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Trimming first drops cached previews of folios not in the list before new
                // previews are added.
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        // this is the future to execute the start command of the prefetch.
        // the done method will schedule fetches.
        final FutureTask<Void> startTask = new FutureTask<Void>(clearCacheTask) {
            @Override
            protected void done() {
                super.done();

                // done() also runs if trimCache threw; isCancelled() is then false, so prefetching
                // still goes on.
                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(startTask);
    }

    /**
     * Cancels this prefetcher; no further tasks will be scheduled.
     */
    public void cancel() {
        _cancelled = true;
    }


    // helper for determining whether the prefetcher has another preview to fetch
    private synchronized boolean hasNextDescriptor() {
        // True if the current iterator has a folio and its width is usable, or if the other
        // orientation is still pending, the list is not empty and that width is usable. With
        // portrait first, three folios and a landscape width of 0, this turns false after the
        // third portrait folio.
        return (_folioIterator.hasNext() && getCurrentWidth() > 0) ||
                (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }

    // helper for getting the next preview to fetch
    // after this call, this prefetcher class increments to the next iteration
    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor descriptor = null;

        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            // give information about the next folio in the plan
            descriptor = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // The switch clears _shouldCacheOtherOrientation, so the recursive call cannot take
            // this branch again; since the list is not empty and the new current width is above 0,
            // it takes the first branch. With folios A and B, portrait first, the order is
            // A-portrait, B-portrait, A-landscape, B-landscape, then null.
            switchToOtherOrientation();
            descriptor = getNextDescriptor();
        }

        return descriptor;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if (!_cancelled) {
            Callable<PreviewDescriptor> nextPreviewTask = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor descriptor = null;

                    // Descriptors already in the cache are consumed and skipped.
                    // Thread.interrupted() clears the interrupt and ends the search with null,
                    // which ends the chain with the done signal.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        PreviewDescriptor next = getNextDescriptor();

                        if (!_cache.isCached(next)) {
                            descriptor = next;
                            break;
                        }
                    }

                    return descriptor;
                }
            };

            FutureTask<PreviewDescriptor> nextPreviewTaskFuture = new FutureTask<PreviewDescriptor>(nextPreviewTask) {
                @Override
                protected void done() {
                    super.done();

                    synchronized (PreviewPrefetcher.this) {

                        if (!isCancelled()) {
                            PreviewDescriptor nextDescriptor = null;
                            try {
                                // An exception here is logged and leaves nextDescriptor null, so
                                // the chain stops with the done signal.
                                nextDescriptor = get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                            }

                            if (nextDescriptor != null) {
                                scheduleLoadTask(nextDescriptor);
                            } else {
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };

            _executor.execute(nextPreviewTaskFuture);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if (!_cancelled) {
            final FolioPreviewProvider.RequestFuture loadImageFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The handler is registered before submit, so it is already in place whenever the load
            // completes.
            loadImageFuture.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(loadImageFuture);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // The retain keeps the bitmap alive while the cache task waits on the executor. It is
            // balanced by the release in done(), after cachePreview has taken any reference it
            // keeps; MemoryPreviewCache, for one, retains what it stores.
            bitmap.retain();

            Callable<Void> cacheTask = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cacheTaskFuture = new FutureTask<Void>(cacheTask) {
                @Override
                protected void done() {
                    super.done();
                    // This runs whether the cache task succeeded, threw or was cancelled, so the
                    // retain above is always matched.
                    bitmap.release();

                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cacheTaskFuture);
        }
    }

    /**
     * When the load task has finished, schedules a cache task, or the next lookup if nothing was loaded.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler =
            new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
                @Override
                public void onDispatch(FolioPreviewProvider.RequestFuture future) {
                    // One handler object serves every load, so it detaches from this finished
                    // future.
                    future.getDoneSignal().remove(this);

                    if (!future.isCancelled()) {
                        RefCountedBitmap bitmap = null;
                        try {
                            // A failed load is only logged; bitmap stays null, so that folio is
                            // skipped and the chain moves on to the next descriptor instead of
                            // stopping.
                            bitmap = future.get();
                        } catch (InterruptedException e) {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", future.getDescriptor());
                        } catch (ExecutionException e) {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", future.getDescriptor());
                        }

                        if (bitmap == null) {
                            scheduleGetNextPreviewTask();
                        } else {
                            scheduleCacheTask(bitmap, future.getDescriptor());
                        }
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

    private int getCurrentWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    /**
     * Only one switch is allowed per prefetcher; a second call throws because the flag is already
     * false.
     */
    private void switchToOtherOrientation() {
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }

        _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        // Restarts from the first folio so every folio is visited again in the new orientation.
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }
}
