/*
 * HashMap that dispatches affected values on an add or remove signal after the map has changed.
 * The signals come from the static _signalFactory in field initializers, so static injection must
 * precede construction. Keys never appear in the payloads.
 */
package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();

    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        // Values are snapshotted before clearing so listeners get them. An empty map dispatches
        // nothing.
        List<V> allValues = new ArrayList<V>(values());
        super.clear();
        if (!allValues.isEmpty()) {
            _removeSignal.dispatch(allValues);
        }
    }

    @Override
    public V put(K key, V value) {
        // Every put dispatches the new value, even when it replaces an existing key or an
        // identical value. The replaced value is returned but not sent on the remove signal.
        V previous = super.put(key, value);
        ArrayList<V> array = new ArrayList<V>();
        array.add(value);
        _addSignal.dispatch(array);
        return previous;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // super.put is used so the whole batch produces one add dispatch instead of one per
            // entry.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V item = super.remove(key);
        // A null result means either a missing key or a key mapped to null. Neither case
        // dispatches.
        if (item != null) {
            ArrayList<V> array = new ArrayList<V>();
            array.add(item);
            _removeSignal.dispatch(array);
        }
        return item;
    }

    /**
     * Missing keys are skipped. A key that appears twice yields its value once, because the second
     * removal returns null.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> items = new ArrayList<V>();
        for (K key : keys) {
            V item = super.remove(key);
            if (item != null) {
                items.add(item);
            }
        }
        if (!items.isEmpty()) {
            _removeSignal.dispatch(items);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Map<K, V> clone() {
        // Returns a plain HashMap with the same mappings and no signals.
        return new HashMap<K, V>(this);
    }
}
