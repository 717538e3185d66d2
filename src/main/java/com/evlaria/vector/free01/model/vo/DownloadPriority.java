/*
 * Maps download priorities to lowercase labels and back.
 */
package com.evlaria.vector.free01.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    private DownloadPriority(String priority) {
        _priority = priority;
    }

    /**
     * Matches case-insensitively against the toString labels, not the enum names: "High" gives
     * HIGH, while null or unknown text gives null.
     */
    public static DownloadPriority fromString(String p) {
        if (null != p) {
            for (DownloadPriority dp : DownloadPriority.values()) {
                if (p.equalsIgnoreCase(dp.toString())) {
                    return dp;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return _priority;
    }
}
