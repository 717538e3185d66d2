/*
 * Caps how many Runnables run at once on a given Executor and holds the rest in a BlockingQueue.
 * schedule() starts a task wrapped in a ListenableFutureTask, whose completion listener frees the
 * slot and pulls the next queued task. Otherwise it queues the task when paused or full. Every
 * method locks on the scheduler, so the running set, the future map and the paused flag change
 * together. pause() only stops new starts, and resume() drains the queue up to the limit.
 */
package com.evlaria.vector.free01.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public class TaskScheduler {
	private final BlockingQueue<Runnable> _queue;
	private final Executor                _executor;
	private final int                     _maxSimultaneousTasks;
	private final Set<Runnable>           _runningTasks         = new LinkedHashSet<Runnable>();
	
	private boolean _isPaused = false;
	private Map<Runnable,ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable,ListenableFuture<Void>>();

	/**
	 * A limit below 1 is refused, because then no task could ever start.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1) { throw new IllegalArgumentException("Must be able to run at least 1 task!"); }
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(Runnable runnable) {
		if (!hasCapacityToRun() || _isPaused) {
			// If a bounded queue is full, add() throws IllegalStateException instead of blocking.
			_queue.add(runnable);
		}
		else {
			ListenableFutureTask<Void> futureTask = wrap(runnable);
			_taskToWrapper.put(runnable, futureTask);
			_runningTasks.add(runnable);
			// The task is registered before execute(), so the completion listener always finds it,
			// even if the executor runs the task inline.
			_executor.execute(futureTask);
		}
	}

	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
				runNextTask();
			}
		}
	}
	
	public synchronized void pause() {
		_isPaused = true;
	}
	
	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(Runnable runnable) {
		ListenableFuture<Void> future = _taskToWrapper.get(runnable);
		if(future != null) {
			future.cancel(true);
		}
	}
	
	public synchronized void cancelAll() {
		_queue.clear();
		Iterator<Runnable> it = _runningTasks.iterator();
		while (it.hasNext()) 
		{
			ListenableFuture<Void> future = _taskToWrapper.get(it.next());
			// The iterator removal comes before cancel(), because cancel() runs the listener on
			// this thread. The listener's own removal then finds nothing, and the iteration stays
			// valid.
			it.remove();
			future.cancel(true);
		}
	}

	synchronized Set<Runnable> getRunningTasks() {
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable runnable) {
		_taskToWrapper.remove(runnable);
		_runningTasks.remove(runnable);
		// Example with a limit of 2: A and B run and C waits. When A finishes, A is dropped and C
		// starts.
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		
		ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
		futureTask.addListener(new Runnable() {
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());

		return futureTask;
	}

	private synchronized void runNextTask() {
		if(!_isPaused) {
			Runnable runnable = _queue.poll();
			if (runnable != null) {
				// schedule() checks capacity again, so a task that still cannot run goes back to
				// the tail of the queue.
				schedule(runnable);
			}
		}
	}

}
