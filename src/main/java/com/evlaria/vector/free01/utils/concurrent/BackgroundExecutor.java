/*
 * Runs submitted work on a cached thread pool whose threads are named
 * "BackgroundExecutor-Thread-N". A cached pool reuses idle threads and otherwise starts new ones,
 * so work is never held waiting for a thread.
 */
package com.evlaria.vector.free01.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

	private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	
	@Inject
	public BackgroundExecutor() {
		
	}
	
	@Override
	public void execute(Runnable runnable) {
		_instance.execute(runnable);
	}

}
