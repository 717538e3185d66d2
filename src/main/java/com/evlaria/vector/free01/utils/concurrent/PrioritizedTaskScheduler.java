package com.evlaria.vector.free01.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TaskScheduler whose queue is ordered by priority: the task whose priority compares lowest runs
 * first, a null priority runs after all others, and equal priorities run in the order scheduled.
 * Scheduling a task that is still queued again moves it to the new priority; a task that is
 * running is left alone.
 *
 * With PreemptionOptions.ALLOWED, a task scheduled while every slot is busy interrupts the thread
 * of the running task with the lowest priority, if that priority is lower than its own. The
 * interrupted task ends as its code handles the interrupt (its owner may schedule it again), and
 * its slot then goes to the queued task with the highest priority.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

	public enum PreemptionOptions {
		ALLOWED,
		NOT_ALLOWED
	}

	private static final AtomicLong _sequence = new AtomicLong();

	private final PriorityBlockingQueue<Runnable> _queue;
	private final PreemptionOptions _preemptionOptions;
	/** The entry of every task that is queued or running, by task. */
	private final Map<Runnable,Entry> _entries = new HashMap<Runnable,Entry>();

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
		this(executor, maxSimultaneousTasks, preemptionOptions, new PriorityBlockingQueue<Runnable>());
	}

	private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions,
			PriorityBlockingQueue<Runnable> queue) {
		super(executor, queue, maxSimultaneousTasks);
		_queue = queue;
		_preemptionOptions = preemptionOptions;
	}

	public synchronized void schedule(Runnable task, P priority) {
		Entry existing = _entries.get(task);
		if (existing != null) {
			// Still queued: re-queue at the new priority. Already taken off the queue: leave it.
			if (_queue.remove(existing)) {
				Entry entry = new Entry(task, priority);
				_entries.put(task, entry);
				_queue.add(entry);
			}
			return;
		}

		Entry entry = new Entry(task, priority);
		_entries.put(task, entry);
		schedule(entry);

		if (_preemptionOptions == PreemptionOptions.ALLOWED && _queue.contains(entry)) {
			preemptLowerPriorityTask(entry);
		}
	}

	@Override
	public synchronized void cancelAll() {
		// Queued tasks are dropped and running ones cancelled, so every task may be scheduled anew.
		_entries.clear();
		super.cancelAll();
	}

	private void preemptLowerPriorityTask(Entry entry) {
		Entry victim = null;
		for (Runnable running : getRunningTasks()) {
			Entry runningEntry = (Entry) running;
			if (victim == null || runningEntry.compareTo(victim) > 0) {
				victim = runningEntry;
			}
		}
		if (victim != null && comparePriorities(entry._priority, victim._priority) < 0) {
			victim.interrupt();
		}
	}

	private synchronized void onEntryDone(Entry entry) {
		// Only if no newer entry took the task's place.
		if (_entries.get(entry._task) == entry) {
			_entries.remove(entry._task);
		}
	}

	private int comparePriorities(P p1, P p2) {
		if (p1 == null) {
			return p2 == null ? 0 : 1;
		}
		return p2 == null ? -1 : p1.compareTo(p2);
	}

	/** A task with its priority, as held in the queue. */
	private class Entry implements Runnable, Comparable<Entry> {
		private final Runnable _task;
		private final P        _priority;
		private final long     _order = _sequence.getAndIncrement();
		private Thread         _runner;

		Entry(Runnable task, P priority) {
			_task = task;
			_priority = priority;
		}

		@Override
		public void run() {
			synchronized (this) {
				_runner = Thread.currentThread();
			}
			try {
				_task.run();
			}
			finally {
				synchronized (this) {
					_runner = null;
					// An interrupt that came too late for the task must not reach the next one.
					Thread.interrupted();
				}
				onEntryDone(this);
			}
		}

		synchronized void interrupt() {
			if (_runner != null) {
				_runner.interrupt();
			}
		}

		@Override
		public int compareTo(Entry other) {
			int result = comparePriorities(_priority, other._priority);
			if (result == 0) {
				result = _order < other._order ? -1 : (_order > other._order ? 1 : 0);
			}
			return result;
		}
	}
}
