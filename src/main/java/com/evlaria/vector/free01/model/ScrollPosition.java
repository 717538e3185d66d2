package com.evlaria.vector.free01.model;

import java.io.Serializable;

/**
 * Immutable scroll state of a folio (indices are articles) or of an article (indices are pages):
 * the scroll offset in pixels, the first and last visible index and the index in focus. It is
 * stored serialized in the folio and article tables, and compared by value.
 */
public final class ScrollPosition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Unscrolled, with index 0 in focus.
         */
        public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

        private final int _offset;
        private final int _firstIndex;
        private final int _lastIndex;
        private final int _focusIndex;

        public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
                _offset = offset;
                _firstIndex = firstIndex;
                _lastIndex = lastIndex;
                _focusIndex = focusIndex;
        }

        public int getFirstIndex() {
                return _firstIndex;
        }

        public int getLastIndex() {
                return _lastIndex;
        }

        public int getFocusIndex() {
                return _focusIndex;
        }

        @Override
        public boolean equals(Object other) {
                if (!(other instanceof ScrollPosition)) {
                        return false;
                }
                ScrollPosition position = (ScrollPosition) other;
                return _offset == position._offset && _firstIndex == position._firstIndex
                                && _lastIndex == position._lastIndex && _focusIndex == position._focusIndex;
        }

        @Override
        public int hashCode() {
                return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
        }
}
