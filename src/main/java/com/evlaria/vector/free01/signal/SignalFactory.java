/*
 * Builds SignalImpl instances: a listener registry that holds handlers weakly and calls them on
 * dispatch. Registration calls and the snapshot taken by dispatch all lock on the signal instance.
 * Handlers then run outside that lock, on the thread that called dispatch.
 */
package com.evlaria.vector.free01.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Keys are held weakly, so a handler stays registered only while something else references
         * it. The value is true for one-shot handlers. Adding the same handler twice keeps one
         * entry, and the later call decides whether it is one-shot.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

        /**
         * Private so that signals are only created through createSignal.
         */
        private SignalImpl() {
        }

        @Override
        public void add(final Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(final Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T data) {
            // Handlers are copied under the lock and called after it is released. This lets a
            // handler add or remove listeners during dispatch without a
            // ConcurrentModificationException and without holding the monitor while user code
            // runs.
            List<Handler<T>> listenersCopy = new ArrayList<Handler<T>>();
            synchronized (this) {
                Iterator<Map.Entry<Handler<T>, Boolean>> i = _listeners.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = i.next();
                    listenersCopy.add(entry.getKey());
                    if (entry.getValue()) {
                        // One-shot entries are removed through the iterator while the snapshot is
                        // built, so each is called by exactly one dispatch even when dispatches
                        // overlap.
                        i.remove();
                    }
                }
            }

            for (Handler<T> handler : listenersCopy) {
                handler.onDispatch(data);
            }
        }
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }
}
