package com.evlaria.vector.free01.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class describes the priority of preview load tasks.
 * Priorities are ordered by load reason first, then by tie-breaker; lower values come first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
    /**
     * Counter for tie-breakers. Each new tie-breaker orders after all earlier ones.
     */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0L);

    private final LoadReason _reason;
    private final Long _tiebreaker;

    /**
     * Compare to another preview load priority. Returns the equivalent of comparing this priority (a) to some other priority (b).
     * Returns something less than 0 if (a) should be executed before (b), 0 if (a) == (b), and something else otherwise.
     */
    @Override
    public int compareTo(PreviewLoadPriority another) {
        if (another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        // Enum constants compare by declaration order, so IN_VIEW runs before MEMORY_PRE_CACHE and
        // DISK_PRE_CACHE whatever the tie-breakers are.
        int comp = this._reason.compareTo(another._reason);
        if (comp == 0) {
            comp = this._tiebreaker.compareTo(another._tiebreaker);
        }

        return comp;
    }

    /**
     * The reason a preview is loaded. Earlier constants are loaded first.
     */
    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tieBreaker) {
        this._reason = reason;
        this._tiebreaker = tieBreaker;
    }

    private static Long getLowestPriorityTiebreaker() {
        // The counter is shared by all generators. The first value is 1 and each later one is
        // larger, so within one reason, earlier requests run first.
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            this._reason = reason;
        }

        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(this._reason, getLowestPriorityTiebreaker());
        }
    }
}
