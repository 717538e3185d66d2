/*
 * Coordinates one preview load for a single descriptor on behalf of any number of request futures.
 * It tries the memory cache, then the disk cache, then the remote provider, stopping when a bitmap
 * is found or the remote load ends. At most one load task is live at a time, scheduled on the disk
 * or remote scheduler at the most urgent priority among the pending futures. When that priority
 * changes, a replacement task is scheduled before the old one is cancelled. Each task's listener
 * drives the next step under this object's monitor. handleCompletion ends the flow by giving one
 * bitmap to every future and to the done signal and moving to DONE, after which new requests are
 * refused.
 */
package com.evlaria.vector.free01.library.preview;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents activity for an outstanding preview load request.
 */
class RequestFulfiller
{
    /**
     * The constructor starts at INITIALIZED and beginWork moves to LOADING_FROM_DISK. A disk miss
     * moves to LOADING_REMOTE_RESOURCE, and handleCompletion sets DONE from any state.
     * updateCurrentLoadTask accepts only the two loading states and throws on the others.
     */
    private static enum State
    {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }

    /**
     * Encapsulates the result of this request.
     */
    public static class Result
    {
        /**
         * Lets a signal listener tell which fulfiller finished; previewBitmap is null when no
         * source produced a bitmap or every request was removed first.
         */
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;
        Result(RequestFulfiller fulfiller, RefCountedBitmap bitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = bitmap;
        }
    }

    /**
     * Read and written only inside methods or blocks synchronized on this object, including the
     * task listener.
     */
    private State _state = State.INITIALIZED;
    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache, _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler, _remoteLoadScheduler;
    /**
     * Pending requests, empty before the first add and after cleanUp. The set refuses a future
     * already present, which makes addRequestFuture return false. Insertion order decides the
     * order in which handleCompletion hands out the result.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<FolioPreviewProvider.RequestFuture>();
    /**
     * The single live load task, or null before work begins and after cleanUp; a task's listener
     * compares itself with this field to tell whether it was superseded.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    public RequestFulfiller(PreviewDescriptor descriptor,
                            PreviewCache memoryCache,
                            PreviewCache diskCache,
                            PreviewProvider remoteProvider,
                            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            SignalFactory signalFactory)
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Adds a request, and if possible - kicks off work to process it immediately.
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture requestFuture)
    {
        // Captured before the newcomer is added, so the check below compares it only against
        // requests already present; a compareTo result below zero means more urgent throughout
        // this class.
        PreviewLoadPriority currentPriority = getHighestRequestPriority();
        boolean addResult;
        // A DONE fulfiller has already delivered its result and cleared the set, so it accepts
        // nothing; a duplicate future is refused too.
        if (_state == State.DONE || !_requestFutures.add(requestFuture))
        {
            addResult = false;
        }
        else
        {
            // Only the first request starts the load. A later one matters only if it beats every
            // existing priority. Example: with a request at B pending, adding one at A where
            // A.compareTo(B) < 0 replaces the task with one scheduled at A.
            if (_requestFutures.size() == 1)
            {
                beginWork();
            }
            else if (currentPriority != null && requestFuture.getPriority().compareTo(currentPriority) < 0)
            {
                updateCurrentLoadTask();
            }
            // Else this is a low-priority request for a high-priority load.  The current task is good.
            addResult = true;
        }
        return addResult;
    }

    /**
     * Removes a request and, if needed, reschedules the current task or finishes when no requests remain.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future)
    {
        synchronized(this)
        {
            // After DONE the set is already cleared, so removal does nothing.
            if (_state != State.DONE)
            {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                         "[Request Context] [%s] Removing future.",
                         _descriptor,future.getPriority().toString());
                // Remove the future - if we changed the set, then the future was there to begin with.  And if
                // the highest priority has changed, then we need to adjust our outstanding work.
                if (_requestFutures.remove(future))
                {
                    // Recomputed after removal; the best priority only gets worse when the removed
                    // future strictly beat all remaining ones. An equal priority gives compareTo
                    // == 0 and leaves the task alone. null means the set is now empty, so
                    // handleCompletion only dispatches the signal.
                    PreviewLoadPriority newPriority = getHighestRequestPriority();
                    if (newPriority == null)
                    {
                        if (_requestFutures.size() != 0)
                        {
                            throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                        }

                        // All requests are cancelled - wrap it up with a null result.
                        handleCompletion(null);
                    }
                    else if (future.getPriority().compareTo(newPriority) < 0)
                    {
                        updateCurrentLoadTask();
                    }
                    // Else current task priority is still going to be the best.
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    /**
     * @return  Signal endpoint for notification when this request has been satisfied.
     */
    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * Keeps the priority that compares lowest among all pending futures and returns null only for
     * an empty set. Example: for P1, P2, P1 where P1.compareTo(P2) < 0, the result is P1.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority()
    {
        PreviewLoadPriority highestPriority = null;
        // Find the highest priority
        for (FolioPreviewProvider.RequestFuture future : _requestFutures)
        {
            PreviewLoadPriority newPriority = future.getPriority();
            if (highestPriority == null || newPriority.compareTo(highestPriority) < 0)
            {
                highestPriority = newPriority;
            }
        }
        return highestPriority;
    }

    private synchronized void beginWork()
    {
        // Only start work if no load task is running yet.
        if (_currentTask == null)
        {
            RefCountedBitmap cachedBitmap = null;
            try
            {
                // A hit completes the request synchronously on the caller's thread, so the future
                // just added already holds its result when addRequestFuture returns.
                cachedBitmap = _memoryCache.getPreview(_descriptor);
            }
            catch (InterruptedException e)
            {
                // Not expected to happen - catch and log to satisfy java.
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
            }

            if (cachedBitmap != null)
            {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                             "[%s] [Request Context] [%s] Loaded from memory cache.",
                             Process.myTid(),
                             _descriptor);
                // NOTE - completion releases one reference, so add in a new one here.
                cachedBitmap.retain();
                handleCompletion(cachedBitmap);
            }
            else
            {
                // A miss starts the disk phase; the remote phase is only reached later, from the
                // listener, when the disk task yields null.
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    /**
     * Builds a task for the current phase, schedules it at the best pending priority and retires
     * the previous task. Used to start the disk phase, to switch to remote, to retry an
     * interrupted remote load and whenever the best priority changes.
     */
    private synchronized void updateCurrentLoadTask()
    {
        final PreviewProvider retrieval;
        final PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;

        if (_state == State.LOADING_FROM_DISK)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Updating task to load from disk.", Process.myTid(), _descriptor);
            retrieval = _diskCache;
            scheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Updating task to remote load.", Process.myTid(), _descriptor);
            retrieval = _remoteProvider;
            scheduler = _remoteLoadScheduler;
        }
        else
        {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // Share the bitmap reference with the callback
        final AtomicReference<RefCountedBitmap> bitmapHolder = new AtomicReference<RefCountedBitmap>(null);
        // bitmapHolder and taskCancelled decide who releases a bitmap loaded by a task that gets
        // cancelled. The worker stores the bitmap and then checks the flag, while the listener
        // sets the flag and then empties the holder. Whichever runs second finds the other's mark,
        // and getAndSet(null) lets only one side release it.
        final AtomicBoolean taskCancelled = new AtomicBoolean(false);
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(
        new Callable<RefCountedBitmap>()
        {
            @Override
            public RefCountedBitmap call()
            throws Exception
            {
                RefCountedBitmap loaded = retrieval.getPreview(_descriptor);
                bitmapHolder.set(loaded);
                if (taskCancelled.get())
                {
                    RefCountedBitmap orphan = bitmapHolder.getAndSet(null);
                    if (orphan != null)
                    {
                        orphan.release();
                    }
                }
                return loaded;
            }
        });
        // directExecutor runs this listener inline on whichever thread completes or cancels the
        // task. That is often a thread already holding this monitor, as in cleanUp or the swap
        // below, and Java monitors are reentrant.
        task.addListener(
            new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (RequestFulfiller.this)
                    {
                        // A cancelled task never hands its bitmap to the futures, so any bitmap it
                        // already stored is released here.
                        if (task.isCancelled())
                        {
                            taskCancelled.set(true);
                            RefCountedBitmap orphan = bitmapHolder.getAndSet(null);
                            if (orphan != null)
                            {
                                orphan.release();
                            }
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                         "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                         Process.myTid(),
                                         _descriptor,
                                         System.identityHashCode(this));

                            // Task was cancelled.  Determine if we need to start another load task at a more
                            // appropriate level.
                            if (_currentTask == task)
                            {
                                // Reached only while the cancelled task is still current, since
                                // updateCurrentLoadTask and cleanUp both move _currentTask off a
                                // task before cancelling it; superseded tasks end here without
                                // side effects.
                                if (_requestFutures.size() > 0)
                                {
                                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Task preempted but futures still exist.", Process.myTid(), _descriptor);
                                    // Still things to do.  Load the next most appropriate task.
                                    updateCurrentLoadTask();
                                }
                                else
                                {
                                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Task preempted and no more futures.", Process.myTid(), _descriptor);
                                    // No futures left.  Finish up and cancel.
                                    handleCompletion(null);
                                }
                            }
                        }
                        else
                        {
                            RefCountedBitmap bitmap;
                            try
                            {
                                // Does not block, because the listener runs only once the task has
                                // finished; a failure inside getPreview arrives as an
                                // ExecutionException.
                                bitmap = task.get();
                            }
                            catch (Exception e)
                            {
                                // An interrupt of a remote load that was not a cancellation is
                                // retried with a fresh task while requests remain. Any other
                                // failure becomes a null result, so a disk failure falls through
                                // to the remote phase and a remote failure completes with null.
                                if (e.getCause() instanceof InterruptedException && !task.isCancelled() && _state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0)
                                {
                                    // Interrupted without being cancelled - try the remote load again.
                                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", Process.myTid(), _descriptor);
                                    updateCurrentLoadTask();
                                    return;
                                }
                                else
                                {
                                    bitmap = null;
                                }
                            }

                            if (bitmap == null && _state == State.LOADING_FROM_DISK)
                            {
                                // Not found on disk - fall back to the remote load.
                                _state = State.LOADING_REMOTE_RESOURCE;
                                updateCurrentLoadTask();
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                             "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                             Process.myTid(),
                                             _descriptor,
                                             System.identityHashCode(bitmap),
                                             _state);
                                // Reached with a disk hit or with any remote result, so a remote
                                // miss finishes every request with null.
                                handleCompletion(bitmap);
                            }
                        }
                    }
                }
            }, MoreExecutors.directExecutor());
        // Priority is fixed when the task is scheduled; later changes are not applied to it but
        // cause a replacement through this method.
        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Starting task [%s]", Process.myTid(), _descriptor,System.identityHashCode(task));
        scheduler.schedule(task, priority);

        // Enqueued - now switcheroo with the old task, if applicable.
        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        // The new task is scheduled and made current before the old one is cancelled. When the old
        // task's listener runs inline during cancel, it sees it is no longer current and only
        // releases its bitmap, without rescheduling or completing.
        _currentTask = task;
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Current task now [%s]", Process.myTid(), _descriptor,System.identityHashCode(task));
        if (oldTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Cancelling task [%s]", Process.myTid(), _descriptor,System.identityHashCode(oldTask));
            oldTask.cancel(true);
        }
    }

    /**
     * Marks DONE first so addRequestFuture and removeRequestFuture stop acting, then gives the
     * same bitmap, possibly null, to every future and to the signal. It consumes exactly one
     * reference supplied by the caller.
     */
    private synchronized void handleCompletion(RefCountedBitmap bitmap)
    {
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                     Process.myTid(),
                     _descriptor,
                     System.identityHashCode(bitmap),
                     System.identityHashCode(future));
            future.setFinalResult(bitmap);
        }
        _doneSignal.dispatch(new Result(this, bitmap));
        if (null != bitmap)
        {
            // Release the reference held for this request.
            bitmap.release();
        }
        // Cleanup current task so it can get GC'ed
        cleanUp();
    }

    private synchronized void cleanUp()
    {
        // Get rid of the futures
        _requestFutures.clear();

        // And potentially the current task
        if (_currentTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,"[%s] [Request Context] [%s] Cleaning up current task [%s]", Process.myTid(), _descriptor,System.identityHashCode(_currentTask));
            FutureTask<RefCountedBitmap> task = _currentTask;
            // Nulled before cancel(true) so the task's listener, running inline, does not see the
            // task as current and call handleCompletion again.
            _currentTask = null;
            task.cancel(true);
        }
    }
}
