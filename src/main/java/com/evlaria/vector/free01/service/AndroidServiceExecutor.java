/*
 * Runs Runnables on a thread pool owned by a bound Android Service, holding work in a queue while
 * no service reference exists. execute and connectToAndroidService share the _service, _connecting
 * and _queue state under the executor's monitor. The first execute that finds no service starts a
 * bind, and later calls only queue while _connecting is true.
 */
package com.evlaria.vector.free01.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor {

    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<>();

    private Context _context;

    private Set<Runnable> _runningTasks = new HashSet<>();

    private boolean _connecting;

    private ServiceConnection _serviceConnection;

    private AndroidService _service;

    @Override
    public synchronized void execute(Runnable runnable) {
        // Once a service reference is held, tasks skip the queue, are recorded in _runningTasks
        // and go straight to the service's pool.
        if (_service != null) {
            _runningTasks.add(runnable);
            _service.execute(runnable);
        } else {
            _queue.add(runnable);
            // Only the first queued task triggers a bind, so a burst of calls before the
            // connection completes does not issue repeated bindService calls.
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {
        if (_service == null) {
            Intent intent = new Intent(_context, AndroidService.class);
            boolean success = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
            if (!success) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            // The flag is set only after bindService returns true, so a failed bind throws with
            // _connecting still false and the next execute tries to bind again.
            _connecting = true;
        }
    }

    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {
        }

        /**
         * The cached pool creates threads on demand and reuses idle ones, so submitted tasks can
         * run at the same time.
         */
        private Executor _executor = Executors.newCachedThreadPool();

        private Binder _binder;

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable runnable) {
            _executor.execute(runnable);
        }
    }


}
