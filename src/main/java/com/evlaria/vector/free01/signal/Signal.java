package com.evlaria.vector.free01.signal;

/**
 * Subscription side of a signal. Dispatching is left to the implementation.
 */
@SuppressWarnings("UnusedDeclaration")
public interface Signal<T> {

    public interface Handler<T> {
        /**
         * Called once per dispatch with the dispatched value.
         */
        void onDispatch(T data);
    }

    /**
     * Add a listener to the signal.
     *
     * @param handler The handler to add to the signal.
     */
    void add(Handler<T> handler);

    /**
     * Add a listener to the signal that will be removed after the first dispatch is received.
     *
     * @param handler The handler to add to the signal.
     */
    void addOnce(Handler<T> handler);

    /**
     * Remove a listener from the signal.
     *
     * @param handler The handler to remove from the signal.
     */
    void remove(Handler<T> handler);

    /**
     * Remove all listeners from the signal.
     */
    void removeAll();
}
