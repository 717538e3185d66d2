package com.evlaria.vector.free01.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HorizontalJustification;
import com.evlaria.vector.free01.foliomodel.ScalingBehavior;
import com.evlaria.vector.free01.foliomodel.VerticalJustification;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base class for renderers which implements generic rendering logic that should
 * be shared between the various renderer types. Namely:
 * 
 * - Making sure that the render function is only called once at a given time -
 * that is if multiple identical requests to render are made, all clients should
 * listen to the result of the same Task.
 * 
 * - Ensuring that the LoadPriority of the Task is always correct
 * 
 */
public abstract class AbstractRenderer {
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

	public AbstractRenderer(
			PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}

	public abstract RefCountedBitmap render()
			throws InterruptedException, ExecutionException, OutOfMemoryError;
			
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(
			FutureCallback<RefCountedBitmap> callback) {
		// setLoadPriority must be called before the first renderAsync.
		if (_loadPriority == null) {
			throw new IllegalStateException(
					"A LoadPriority was never set for this Renderer!");
		}

		ListenableFutureTask<RefCountedBitmap> task;

		// While a render is pending, every caller gets the same task. The callback passed here is
		// dropped, so later callers must listen on the returned future.
		if (_renderTask != null) {
			task = _renderTask;
		} else {
			task = ListenableFutureTask
					.create(new Callable<RefCountedBitmap>() {
						@Override
						public RefCountedBitmap call() throws Exception {
							return render();
						}
					});

			// Clearing on completion lets the next renderAsync render again. A cancelled task also
			// ends in onFailure.
			Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(Throwable exception) {
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					clearRenderTask();
				}
			}, MoreExecutors.directExecutor());

			if (callback != null) {
				Futures.addCallback(task, callback, MoreExecutors.directExecutor());
			}

			// The task is handed to the scheduler at the current priority before it is stored as
			// the pending one.
			_taskScheduler.schedule(task, _loadPriority);
			_renderTask = task;
		}

		return task;
	}

	/**
	 * Set the priority of this renderer's load task. If there is a request to
	 * render in progress, the scheduler will be notified that the request's
	 * priority has changed
	 * 
	 * @param priority
	 */
	public synchronized void setLoadPriority(LoadPriority priority) {
		// Identity comparison, so setting the same priority again does nothing. A pending task is
		// rescheduled at the new priority.
		if (priority != _loadPriority) {
			if (_renderTask != null) {
				_taskScheduler.schedule(_renderTask, priority);
			}

			_loadPriority = priority;
		}
	}

	/**
	 * Cancels the current render task. Subsequent renderAsync() calls will
	 * result in the render task being run again
	 */
	public synchronized void cancel() {
		if (_renderTask != null) {
			// The true argument interrupts a render that is already running.
			_renderTask.cancel(true);
		}

		_renderTask = null;
	}

	private synchronized void clearRenderTask() {
		_renderTask = null;
	}

	// Null implementations of common APIs shared by all renderers
	// they can selectively override as needed
	public boolean isViewportScalable() { return false; }
	public void setViewport(Rect clientRect) {}
	public Rect getViewport() { return null; }
	public void setContentDeclaredSize(Dimension contentDeclaredSize) {}
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {}
	public void setWindowSize(Dimension windowSize) {}
	public void setHorizontalJustification(HorizontalJustification hAlignment) {}
	public void setVerticalJustification(VerticalJustification vAlignment) {}
	public void setScalingFactor(float scalingFactorX, float scalingFactorY) {}

	public void unload() {}
	
}
