/*
 * Keeps the table of running operations keyed by ID and hands out IDs to operations registered
 * without one. registerOperation and operationComplete add and remove entries under the write
 * lock, and observers can follow changes through the signaling map returned by
 * getCurrentOperations. IDs are made ahead of time: the constructor starts one UUID task on the
 * background executor, and each use of an ID starts the next, so registration usually waits only
 * on a task that has already finished.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.signal.collection.SignalingHashMap;
import com.evlaria.vector.free01.signal.collection.SignalingMap;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {
	
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();
	
	
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	
	BackgroundExecutor _executor;
	
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable = new Callable<String>(){

		@Override
		public String call() throws Exception {
			// Generated IDs have the form Native- followed by a random UUID string.
			return "Native-" + UUID.randomUUID();
		}};
	
	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}
	
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}
	
	void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			if (operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
	}
	
	void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
	}
	
	// --- Private Methods ---
	
	// Takes the pre-generated ID and starts generating the next one in the background.
	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			// Blocks until the background task has produced the ID; the finally block replaces the
			// task even when get throws, so one failed task does not stop later IDs from being
			// made.
			return _uuidRequest.get();
		} finally {
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
}
