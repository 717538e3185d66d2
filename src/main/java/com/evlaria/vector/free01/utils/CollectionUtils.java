/*
 * Copies the values of an Android SparseArray into a HashSet: keys are dropped and equal values
 * collapse into one entry.
 */
package com.evlaria.vector.free01.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** @return a new, modifiable set of the array's values */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        Set<T> result = new HashSet<T>();
        // Walks by position with valueAt, since the keys themselves may have gaps.
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }
}
