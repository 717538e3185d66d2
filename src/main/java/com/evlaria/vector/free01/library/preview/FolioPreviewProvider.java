/*
 * Hands out preview bitmaps for folios and decides which of them to keep in memory and on disk. A
 * caller gets a RequestFuture from getPreviewFuture and passes it to submit, which attaches it to
 * the single RequestFulfiller kept per PreviewDescriptor in a concurrent map, creating and
 * installing one when none is there. When a fulfiller signals done, it is removed from the map,
 * and a successful bitmap is copied into each cache whose folio list holds its folio, provided the
 * descriptor still matches the current widths. The synchronized setters restart the prefetchers,
 * which are handed this provider.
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
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProvider {

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;
    /**
     * Null until the matching setter is first called; the done handler checks for null before
     * calling contains.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    /**
     * Zero means no width has been set; prefetchers are only started once at least one width is
     * positive.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /**
     * One handler object is shared by every fulfiller created in submit, and it runs once for each
     * fulfiller that finishes.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(final RequestFulfiller.Result result) {

            final RequestFulfiller fulfiller = result.fulfiller;

            PreviewDescriptor descriptor = fulfiller.getDescriptor();

            // Only this fulfiller's subscription is dropped, because the same handler stays
            // attached to other fulfillers that are still running.
            fulfiller.getDoneSignal().remove(this);

            // The two-argument remove deletes the entry only if it still maps to this fulfiller,
            // so a newer fulfiller that submit installed for the same descriptor stays in place.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            final RefCountedBitmap previewBitmap = result.previewBitmap;

            // Cache all successfully loaded previews
            if (previewBitmap != null) {
                // This reference keeps the bitmap alive while the checks below run. Each cache
                // write takes its own reference in cacheInBackgroundThread, so the release at the
                // end can run before the background writes finish.
                previewBitmap.retain();

                // Locks the same monitor as the synchronized setters, so the widths and folio
                // lists are read as one consistent configuration.
                synchronized (FolioPreviewProvider.this) {
                    // Don't save if descriptor is for outdated request
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        // A folio in both lists starts two independent background writes, each
                        // holding its own retain on the bitmap.
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }

                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                }

                previewBitmap.release();
            }
        }
    };

    /**
     * Attached to every submitted future's done signal, which fires both on completion and on
     * cancellation; only cancelled futures have to be detached from their fulfiller.
     */
    private Signal.Handler<FolioPreviewProvider.RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
            if (future.isCancelled()) {
                // The lookup can return null when the fulfiller has already finished and been
                // removed, so the check is required.
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(future);
                }
            }
        }
    };

    /**
     * Holds at most one fulfiller per descriptor at a time, so concurrent requests for the same
     * preview join one load instead of starting several.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<>();

    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    @Inject
    FolioPreviewProvider(
            FolioPreviewProviderDependencyFactory dependencyFactory,
            SignalFactory signalFactory,
            BackgroundExecutor executor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;
        // Both caches and the remote provider are created once for each provider and shared by
        // every fulfiller.
        _memoryCache = _dependencyFactory.createMemoryCache();
        _diskCache = _dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();
        // Two schedulers with identical settings, one for remote loads and one for disk loads;
        // every fulfiller receives the same pair.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    public RequestFuture getPreviewFuture(
            PreviewDescriptor descriptor,
            PreviewLoadPriority priority) {
        // Only builds the future, and nothing loads until it is passed to submit; each call gets a
        // fresh RequestCallable whose result is supplied later through setFinalResult.
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    public void submit(RequestFuture future) {

        // The cleanup handler is attached before the future joins a fulfiller, so a cancel at any
        // later point still reaches it.
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor descriptor = future.getDescriptor();
        boolean addedToFulfiller = false;
        RequestFulfiller fulfiller = null;
        while(!addedToFulfiller) {

            // Retrieve or create fulfiller
            while(fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller == null) {
                    fulfiller = new RequestFulfiller(
                            descriptor,
                            _memoryCache,
                            _diskCache,
                            _remoteProvider,
                            _diskLoadScheduler,
                            _remoteLoadScheduler,
                            _signalFactory);

                    DpsLog.d(
                            DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(fulfiller));

                    // The done handler is attached before putIfAbsent makes the fulfiller visible,
                    // so it is already in place when any other thread can find this fulfiller.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);

                    // Attempt to install the new RequestFulfiller. If fails (because another
                    // thread installed a RequestFulfiller before this thread did), then retry
                    // the process of retrieving a fulfiller.
                    RequestFulfiller existingFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    if (existingFulfiller != null) {
                        DpsLog.d(
                                DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(),
                                descriptor,
                                System.identityHashCode(existingFulfiller));

                        // The losing fulfiller never enters the map, so its handler is detached
                        // and it is dropped. The loop then reads the fulfiller the other thread
                        // installed.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(
                            DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(fulfiller));
                }
            }

            // If RequestFulfiller thinks it is still able to fulfill future's, then add
            // future to fulfiller. If addition of future fails (because another thread
            // finished fulfilling the current set of futures before this one was added), then
            // retry the process of retrieving a fulfiller.
            addedToFulfiller = fulfiller.addRequestFuture(future);

            if (!addedToFulfiller) {
                DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));

                // This is a conditional remove. For example, if this thread found a finished
                // fulfiller F1 but another thread has already installed F2, remove(descriptor, F1)
                // leaves F2 in place and the next pass picks up F2.
                _descriptorToFulfillerMap.remove(descriptor, fulfiller);
                fulfiller = null;
            } else {
                DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));
            }
        }
    }

    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        // Both prefetchers are restarted on every call, even when the orientation is unchanged.
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int width) {
        // Example: with 768 stored, a call with 768 does nothing, and a call with 1024 stores it
        // and restarts both prefetchers. With 0 stored and width 0, the test is still true, but no
        // prefetcher starts unless the landscape width is positive.
        if (_portraitWidth == 0 || _portraitWidth != width) {
            _portraitWidth = width;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> foliosToCache) {
        // Wraps the caller's list in a synchronized view, which is the object the done handler
        // calls contains on. Only the memory prefetcher is restarted.
        _foliosToCacheInMemory = Collections.synchronizedList(foliosToCache);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCache) {
        _foliosToCacheOnDisk = Collections.synchronizedList(foliosToCache);
        resetDiskPrefetcher();
    }

    public synchronized void stopCachingAndClearMemoryCache() {
        // With an empty list, the done handler's contains check fails, so no further previews are
        // copied into memory. resetMemoryPrefetcher will not start a new prefetcher until a
        // non-empty list is set.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        // The disk prefetcher is cancelled here too, and neither prefetcher is restarted by this
        // method.
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }
        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
            // no-op.
        }
    }

    private synchronized void resetMemoryPrefetcher() {
        // The old prefetcher is cancelled on every call, even when the test below fails, so
        // incomplete settings leave no memory prefetcher running.
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        // Only reset PreviewPrefetcher when we have enough info to create a non-wasteful restart:
        //   * _highPriorityOrientation set
        //   * _foliosToCache is non-empty
        //   * _portraitWidth or _landscapeWidth positive
        if (_highPriorityOrientation != null &&
                _foliosToCacheInMemory != null &&
                !_foliosToCacheInMemory.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0)) {

            // The prefetcher receives the same synchronized list object that the done handler
            // reads, and a priority generator tagged MEMORY_PRE_CACHE.
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _memoryCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation);

            _memoryCachePrefetcher.start();
        }
    }

    private synchronized void resetDiskPrefetcher() {
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        // Only reset PreviewPrefetcher when we have enough info to create a non-wasteful restart:
        //   * _highPriorityOrientation set
        //   * _foliosToCache is non-empty
        //   * _portraitWidth or _landscapeWidth positive
        if (_highPriorityOrientation != null &&
                _foliosToCacheOnDisk != null &&
                !_foliosToCacheOnDisk.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0)) {

            // The disk list is checked separately from the memory list, so either prefetcher can
            // run without the other; its priorities are tagged DISK_PRE_CACHE.
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _diskCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation);

            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers() {
        // Both resets run under one hold of the provider lock, so no setter can change the
        // configuration between the memory reset and the disk reset.
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * Checks to see if the provided PreviewDescriptor matches the current configuration of this
     * provider. Checks the orientation and width of the descriptor.
     *
     * @param descriptor {@code PreviewDescriptor} for the preview.
     * @return True if the descriptor matches the current configuration; False otherwise.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(final PreviewDescriptor descriptor) {
        // Example: with a portrait width of 768, a PORTRAIT descriptor of width 768 matches and
        // one of width 1024 does not. LANDSCAPE descriptors are compared against the landscape
        // width, and any other orientation gives false.
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth) ||
                (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }

    /**
     * Starts up a fire-and-forget operation to cache a preview in the given {@code PreviewCache}.
     *
     * @param bitmap The preview bitmap to cache.
     * @param descriptor Describes what the preview looks like.
     * @param cache Cache to save the preview to.
     */
    private synchronized void cacheInBackgroundThread(
            final RefCountedBitmap bitmap,
            final PreviewDescriptor descriptor,
            final PreviewCache cache) {

        // The bitmap is retained before it is handed to the executor. FutureTask calls done after
        // call returns, throws or is cancelled, so this retain is always paired with the release
        // below.
        bitmap.retain();

        _executor.execute(new FutureTask<Void>(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        cache.cachePreview(bitmap, descriptor);
                        return null;
                    }
                })
        {
            @Override
            protected void done() {
                bitmap.release();
            }
        });
    }

    /**
     * A FutureTask whose result is pushed in through setFinalResult instead of being computed. Its
     * done signal fires for normal completion and for cancellation alike.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {

        /**
         * Volatile because setFinalResult clears it after run, and other threads may hold the
         * future.
         */
        private volatile RequestCallable _callable;
        private final PreviewLoadPriority _priority;
        private final PreviewDescriptor _descriptor;
        private final SignalFactory.SignalImpl<FolioPreviewProvider.RequestFuture> _doneSignal;

        RequestFuture(
                RequestCallable callable,
                PreviewDescriptor descriptor,
                PreviewLoadPriority priority,
                SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            // Client: This call "passes" the reference to the RequestCallable. The client must
            // call a retain() before this call if they want to keep a reference to the bitmap.
            _callable.setFinalResult(refCountedBitmap);
            // run calls RequestCallable.call, which returns the stored bitmap as the future's
            // result, then calls done on this thread. FutureTask.run does nothing if the future is
            // already cancelled or completed, so in that case the bitmap is not stored.
            run();
            // Once the callable is cleared, the future holds no reference to it; setFinalResult is
            // meant to be called at most once.
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<FolioPreviewProvider.RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        @Override
        protected void done() {
            // The signal is dispatched after FutureTask has reached its final state, so listeners
            // see isDone and isCancelled already set.
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * Holds the result that setFinalResult supplies; call simply returns it, so a run without a
     * prior setFinalResult completes with null.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {

        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {

            // Client: This call "passes" the reference to the RequestCallable. The client must
            // call a retain() before this call if they want to keep a reference to the bitmap.
            _refCountedBitmap = refCountedBitmap;
        }
    }
}
