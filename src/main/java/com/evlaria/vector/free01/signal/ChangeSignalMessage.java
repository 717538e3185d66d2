/*
 * Signal payload that carries a new value, kept as the base message's data, together with the
 * value it replaced.
 */
package com.evlaria.vector.free01.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    /**
     * Alias for getData, since the base class stores the new value.
     */
    public T getNewValue() {
        return getData();
    }

    public T getOldValue() {
        return _oldValue;
    }
}
