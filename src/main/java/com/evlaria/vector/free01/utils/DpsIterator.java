package com.evlaria.vector.free01.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index. For OUTWARD_HIGH_INDEX_FIRST the order is start,
 * start+1, start-1, start+2, start-2, ... Without wrapping, indexes outside the list are skipped;
 * with wrapping, they continue at the other end until every item was returned once.
 */
public class DpsIterator<T> implements Iterator<T> {

    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST
    }

    private final List<T> _items;
    private final int _startIndex;
    private final boolean _wrapAround;
    /** Position in the sequence of offsets 0, +1, -1, +2, -2, ... */
    private int _step = 0;
    private int _returnedCount = 0;
    private int _nextIndex;

    public DpsIterator(List<T> items, int startIndex, TraversalType traversalType, boolean wrapAround) {
        _items = items;
        _startIndex = startIndex;
        _wrapAround = wrapAround;
        _nextIndex = findNextIndex();
    }

    /** @return the index of the item that next() returns, or -1 when there is none */
    public int getIndexOfNextItem() {
        return _nextIndex;
    }

    @Override
    public boolean hasNext() {
        return _nextIndex >= 0;
    }

    @Override
    public T next() {
        if (_nextIndex < 0) {
            throw new NoSuchElementException();
        }
        T item = _items.get(_nextIndex);
        _returnedCount++;
        _step++;
        _nextIndex = findNextIndex();
        return item;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private int findNextIndex() {
        int size = _items.size();
        if (_returnedCount >= size) {
            return -1;
        }
        while (true) {
            int distance = (_step + 1) / 2;
            int index = _startIndex + (_step % 2 == 1 ? distance : -distance);
            if (_wrapAround) {
                return ((index % size) + size) % size;
            }
            if (index >= 0 && index < size) {
                return index;
            }
            if (_startIndex + distance >= size && _startIndex - distance < 0) {
                return -1;
            }
            _step++;
        }
    }
}
