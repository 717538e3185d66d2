package com.evlaria.vector.free01.library.operation;

/**
 * Adds onto {@link DownloadProgress} to allow for tracking state of a folio's download.
 */
public class FolioDownloadProgress extends DownloadProgress {

    /**
     * A new progress starts at QUOTA_PENDING.
     */
    public static enum State {
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED;
    }

    private State _state = State.QUOTA_PENDING;
    /**
     * Stays 0 until cloneForUpdate is given a value.
     */
    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long folioTotalBytes) {
        super(folioTotalBytes);
    }

    /**
     * Get the state of the download for this folio.
     */
    public State getState() {
        return _state;
    }

    /**
     * Get the total bytes requested for download.
     */
    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the long into an int by XORing its high and low halves. For example, 4294967297
        // (2^32 + 1) becomes 1 ^ 1 = 0.
        result = prime * result
                + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // getClass is used so a subclass instance never equals a FolioDownloadProgress.
        if (getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state)
            return false;
        if (_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    // For use to create a new progress to replace an old one.
    public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes,
            Long downloadedBytes, Long extractedBytes, Long validatedBytes, State state) {

        // Any null argument keeps this instance's value. A null totalBytes keeps getTotalBytes.
        FolioDownloadProgress clone = new FolioDownloadProgress(totalBytes != null ? totalBytes
                : getTotalBytes());
        super.override(clone, totalBytes, downloadedBytes, extractedBytes, validatedBytes);
        // Copies requested bytes and state. The base-class override above handles the other byte
        // counts.
        override(clone, totalRequestedBytes, state);
        return clone;
    }

    // Copies the given values onto temp, keeping this instance's values where null.
    protected void override(FolioDownloadProgress temp, Long requestedBytes, State state) {
        temp._totalRequestedBytes = (requestedBytes != null ? requestedBytes
                : _totalRequestedBytes);
        temp._state = (state != null ? state : _state);
    }
}
