/*
 * Exposes only indexed reads, size, array copy and iteration, plus the add, remove and reorder
 * signals that listeners subscribe to.
 */
package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E> {

    <T> T[] toArray(T[] tArray);

    E get(int index);

    int size();

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();
}
