/*
 * ArrayList that reports content changes through signals. Adds dispatch the added elements on the
 * add signal, and removals dispatch the removed elements on the remove signal. Each dispatch
 * carries a fresh list and happens after the underlying ArrayList has changed. The signals are
 * built in field initializers from the static _signalFactory, so static injection must happen
 * before any instance is created. Methods not overridden here, such as set, change contents
 * without dispatching.
 */
package com.evlaria.vector.free01.signal.collection;

import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();

    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();

    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public boolean add(E e) {
        if (super.add(e)) {
            ArrayList<E> array = new ArrayList<E>();
            array.add(e);
            _addSignal.dispatch(array);
            return true;
        }
        return false;
    }

    @Override
    public void add(int index, E element) {
        // An out-of-range index throws here, before anything is dispatched.
        super.add(index, element);
        ArrayList<E> array = new ArrayList<E>();
        array.add(element);
        _addSignal.dispatch(array);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (super.addAll(c)) {
            // Listeners receive a copy of c. An empty c makes super.addAll return false, so
            // nothing is dispatched.
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            // The clone is taken before clearing so listeners still get the removed elements.
            // Clearing an empty list dispatches nothing.
            List<E> removed = (List<E>) clone();
            super.clear();
            _removeSignal.dispatch(removed);
        }
    }

    @Override
    public E remove(int index) {
        ArrayList<E> array = new ArrayList<E>();
        E removedItem = super.remove(index);
        // A stored null removed by index returns null, so that removal dispatches nothing.
        if (removedItem != null) {
            array.add(removedItem);
            _removeSignal.dispatch(array);
        }

        return removedItem;
    }

    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            ArrayList<E> array = new ArrayList<E>();
            // The argument o is dispatched rather than the stored element. The two are equal but
            // may be different instances.
            array.add((E) o);
            _removeSignal.dispatch(array);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // Matches are collected before super.removeAll, because afterwards they are gone.
        // Duplicates are each listed: [a, b, a] with c = {a} dispatches [a, a].
        ArrayList<E> removed = new ArrayList<E>();
        for (E e : this) {
            if (c.contains(e)) {
                removed.add(e);
            }
        }
        if (super.removeAll(c)) {
            _removeSignal.dispatch(removed);
            return true;
        }
        return false;
    }

    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}
