/*
 * Exposes only lookups, key and value views, size and clone, plus add and remove signals whose
 * payloads are lists of the affected values.
 */
package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {

    Signal<List<V>> getAddSignal();

    Signal<List<V>> getRemoveSignal();

    boolean isEmpty();

    boolean containsValue(Object val);

    boolean containsKey(Object k);

    V get(Object k);

    Set<K> keySet();

    Collection<V> values();

    int size();

    Map<K, V> clone();
}
