/*
 * Gathers thread helpers around one static Handler bound to the Android main looper. The helpers
 * name pool threads, check whether the caller is on the main thread, and run, post, delay or
 * remove Runnables on the UI thread.
 */
package com.evlaria.vector.free01.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    /**
     * The handler is created once, when the class loads, and every instance shares it.
     */
    private final static Handler _uiHandler = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String name) {
	return new ThreadFactory() {
	    private int count = 0;

	    @Override
	    public Thread newThread(final Runnable r) {
		final Thread t = Executors.defaultThreadFactory().newThread(r);
		// Each factory keeps its own counter, so the name "BackgroundExecutor" yields
		// BackgroundExecutor-Thread-0, then -1, and so on.
		t.setName(name + "-Thread-" + (count++));

		return t;
	    }
	};
    }

    @Inject
    public ThreadUtils() {
    }

    public boolean isMainThread() {
	return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(final Runnable runnable) {
	// On the main thread the Runnable runs at once, before this method returns. From any other
	// thread it is queued on the main looper.
	if (Looper.getMainLooper() == Looper.myLooper()) {
	    runnable.run();
	} else {
	    _uiHandler.post(runnable);
	}
    }

    public void postOnUiThread(final Runnable runnable, final long delayMillis, final boolean dropPreviousTask) {

	if (dropPreviousTask) {
	    // This removes every pending post of this exact Runnable instance, so only the new post
	    // remains.
	    _uiHandler.removeCallbacks(runnable);
	}
	// A zero or negative delay still posts the Runnable to the queue rather than running it
	// inline.
	if (delayMillis > 0) {
	    _uiHandler.postDelayed(runnable, delayMillis);
	} else {
	    _uiHandler.post(runnable);
	}
    }

    public void post(final View view, final Runnable runnable) {
	view.post(runnable);
    }

    public void removeUiThreadRunnable(final Runnable r) {
	_uiHandler.removeCallbacks(r);
    }
}
