package com.evlaria.vector.free01.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Packaged-private scheduler to be used by OverlayBindingActionService and
 * OverlayActionTask. The scheduler will limit the number of ongoing tasks to
 * the configured threshold and will control all ongoing tasks by
 * offering means to cancel them either by overlayId or entirely. This is an
 * important aspect since it gives us the control required to "force" overlays
 * to work as intended by the author without having additional overheads.
 */
class OverlayActionTaskScheduler {

	/**
	 * Entry waiting for a free slot. It keeps the overlay id and event type so the cancel methods
	 * can filter the queue.
	 */
	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	/**
	 * Running entry. It keeps the overlay id and event type so the running tasks can be filtered
	 * the same way as queued ones.
	 */
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(final ListenableFutureTask<Void> task, final String id, final OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel() {
			// Passing true interrupts the worker thread if the task is running. Sleeps and
			// blocking delegates turn that interrupt into a CancellationException.
			task.cancel(true);
		}
	}

	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private final BlockingQueue<QueuedRunnable> _queue;
	/**
	 * _runningTasks and _runnableToWrapper are keyed by the Runnable given to schedule, and they
	 * are added to and removed from together.
	 */
	private final Set<Runnable> _runningTasks;
	private boolean _isPaused;
	private Map<Runnable, Wrapper> _runnableToWrapper;

	/**
	 * Initializes a new OverlayActionTaskScheduler with the provided executor
	 * and number of tasks that could be running simultaneously.
	 *
	 * @param executor The Executor used to run tasks.
	 * @param maxTasks The maximum number of tasks that can be running at the
	 *                 same time on the provided executor.
	 */
	public OverlayActionTaskScheduler(final Executor executor, final int maxTasks) {
		// With a limit below 1 nothing could ever run, and queued tasks would wait forever.
		if(maxTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}

		_queue = new LinkedBlockingQueue<QueuedRunnable>();
		_runningTasks = new LinkedHashSet<Runnable>();
		_isPaused = false;
		_runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
		_executor = executor;
		_maxSimultaneousTasks = maxTasks;
	}

	/**
	 * Schedules a runnable to be executed over the configured Executor. The
	 * Runnable will immediately run if the number of ongoing tasks is less than
	 * the configured maximum. If this number is reached, the Runnable will be
	 * queued until a task completes.
	 *
	 * @param runnable The Runnable to execute.
	 * @param id The id of the overlay that triggered this runnable.
	 */
	public synchronized void schedule(final Runnable runnable, final String id, final OnEventOverlayBinding.Type type) {
		// hasCapacityToRun takes the same lock again. This works because Java monitors are
		// reentrant.
		if(!hasCapacityToRun() || _isPaused) {
			// The TaskScheduler has reached the running tasks threshold or it is paused
			if(!_queue.offer(new QueuedRunnable(runnable, id, type))) {
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
		else {
			// Both entries are stored before execute. With a same-thread executor the task and its
			// completion listener run inside execute, and onTaskComplete has to find them.
			final Wrapper wrapper = wrap(runnable, id, type);
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		}
	}

	/**
	 * Cancels all tasks (both active and in the queue) that were initiated by
	 * the an overlay with the provided id. This will do nothing if there are no
	 * active tasks. Note that depending on the state of the task this call MAY
	 * execute the tasks. If the tasks are actually active in the thread pool
	 * they will be gracefully stopped (this is the implementation of the task
	 * itself).
	 *
	 * @param id The id of the overlay that triggered this call.
	 */
	public synchronized void cancelTasksById(final String id) {
		// Queued entries are removed before running ones are cancelled. Otherwise the slot freed
		// by a cancel could start a queued task for the same id.
		for (final Iterator<QueuedRunnable> iter = _queue.iterator(); iter.hasNext();) {
			final QueuedRunnable runnable = iter.next();
			if (runnable.id.equals(id)) {
				iter.remove();
			}
		}
		for (final Iterator<Runnable> iter = new ArrayList<Runnable>(_runningTasks).iterator(); iter.hasNext();) {
			final Runnable runnable = iter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runnable);
			if(wrapper != null && wrapper.id.equals(id)){
				// Entries are removed before cancel because cancel runs the completion listener on
				// this thread, which re-enters onTaskComplete and may start the next queued task.
				_runnableToWrapper.remove(runnable);
				_runningTasks.remove(runnable);
				wrapper.cancel();
			}
		}
	}

	/**
	 * Cancels all tasks (both active and in the queue) that were initiated by
	 * the an overlay with the provided id and that are bound to the provided
	 * event type. This will do nothing if there are no active tasks. Note that
	 * depending on the state of the task this call MAY execute the tasks. If
	 * the tasks are actually active in the thread pool they will be gracefully
	 * stopped (this is the implementation of the task itself).
	 *
	 * @param id The id of the overlay that triggered this call.
	 * @param type The OnEventOverlayBinding event that was triggered by the
	 *             overlay.
	 */
	public synchronized void cancelTasksByIdAndEventType(final String id, final OnEventOverlayBinding.Type type) {
		// Same order as cancelTasksById: the queue is pruned first so a freed slot is not refilled
		// with a matching task.
		for (final Iterator<QueuedRunnable> iter = _queue.iterator(); iter.hasNext();) {
			final QueuedRunnable runnable = iter.next();
			if (runnable.id.equals(id) && runnable.event == type) {
				iter.remove();
			}
		}
		for (final Iterator<Runnable> iter = new ArrayList<Runnable>(_runningTasks).iterator(); iter.hasNext();) {
			final Runnable runnable = iter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runnable);
			if(wrapper != null && wrapper.id.equals(id) && wrapper.event == type){
				_runnableToWrapper.remove(runnable);
				_runningTasks.remove(runnable);
				wrapper.cancel();
			}
		}
	}

	/**
	 * Cancels all tasks (both active and in the queue) no matter what overlay
	 * has triggered them. As with the previous methods, this will do nothing if
	 * there are no active tasks. Note that depending on the state of the task
	 * this call MAY execute the tasks. If the tasks are actually active in the
	 * thread pool they will be gracefully stopped (this is the implementation
	 * of the task itself).
	 */
	public synchronized void cancelAll() {
		// The queue is cleared first, so completion listeners fired by the cancels below have
		// nothing left to start.
		_queue.clear();
		for(final Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext();) {
			final Wrapper wrapper = _runnableToWrapper.get(iter.next());
			iter.remove();
			if(wrapper != null) {
				wrapper.cancel();
			}
		}
		// Both structures end up empty.
		_runnableToWrapper.clear();
	}

	/**
	 * Returns true if the TaskScheduler can input more tasks in its execution
	 * environment and false otherwise. We hid behind the lock to avoid having
	 * multi-thread issues when scheduling new tasks.
	 *
	 * @return true if the TaskScheduler can input more tasks and false
	 * otherwise.
	 */
	private synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Function executed every time a running task completes. Performs some book
	 * keeping before executing a new task.
	 *
	 * @param task The Runnable that has finished executing.
	 */
	private synchronized void onTaskComplete(final Runnable task, final String id) {
		// This runs on normal completion, failure and cancellation. For cancelled tasks the
		// entries are already gone, so both removals do nothing.
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		// Each completion starts at most one queued task, in FIFO order, which keeps the running
		// count at or below the limit.
		runNextTask();
	}

	/**
	 * Returns a ListenableFutureTask derived from the given Runnable task. It
	 * registers a callback that is executed when the task is completed or
	 * canceled. It is also important to make sure that this function is
	 * protected because there is no sanity check here and we don't want the
	 * runningTasks vector deadlocked. Whoever calls this must run under the
	 * same synchronized lock.
	 *
	 * @param task The Runnable to wrap and execute.
	 * @param id The id of the overlay that triggered this call.
	 * @return The ListenableFutureTask used to run the Runnable.
	 */
	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type type) {
		// The future's result is null. Only completion matters here.
		final ListenableFutureTask<Void> fTask = ListenableFutureTask.create(task, null);
		fTask.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());

		return new Wrapper(fTask, id, type);
	}

	/**
	 * Attempts to execute the next available Runnable task. Note that the
	 * running task condition is enforced by schedule(Runnable).
	 */
	private synchronized void runNextTask() {
		// Polls one entry and passes it back through schedule, which checks capacity again.
		if (!_isPaused) {
			final QueuedRunnable nextTask = _queue.poll();
			if (nextTask != null) {
				schedule(nextTask.runnable, nextTask.id, nextTask.event);
			}
		}
	}
}
