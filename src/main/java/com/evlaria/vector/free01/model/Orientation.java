package com.evlaria.vector.free01.model;

/**
 * Represents the orientation of Vector Content<br>
 *
 * 1. Portrait <br>
 * 2. Landscape <br>
 *
 */
public enum Orientation {
        /**
         * toString returns the display text, such as "Portrait", instead of the constant name.
         */
        PORTRAIT("Portrait"), LANDSCAPE("Landscape");

        String _orientation;

        Orientation(String orienatation) {
                _orientation = orienatation;
        }

        @Override
        public String toString() {
                return _orientation;
        }
}
