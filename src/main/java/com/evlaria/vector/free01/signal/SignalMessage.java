/*
 * Pairs a signal payload with the object that sent it. Both are set in the constructor and only
 * read afterwards.
 */
package com.evlaria.vector.free01.signal;

public class SignalMessage<T> {

    private T _data;

    private Object _sender;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
