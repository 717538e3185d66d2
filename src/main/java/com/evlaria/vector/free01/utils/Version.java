package com.evlaria.vector.free01.utils;

import java.io.Serializable;

/**
 * A dotted version number: major.minor.revision. Missing parts count as 0, so 31.3 equals 31.3.0.
 */
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _revision;

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    /**
     * Reads "M", "M.m" or "M.m.r"; missing parts are 0. Each part is read up to its first non-digit,
     * and a part with no leading digit counts as 0.
     */
    public static Version fromString(String version) {
        int[] parts = new int[3];
        String[] tokens = version.trim().split("\\.");
        for (int i = 0; i < tokens.length && i < parts.length; i++) {
            String token = tokens[i].trim();
            int end = 0;
            while (end < token.length() && Character.isDigit(token.charAt(end))) {
                end++;
            }
            parts[i] = end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
        }
        return new Version(parts[0], parts[1], parts[2]);
    }

    @Override
    public int compareTo(Version other) {
        if (_major != other._major) {
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        if (_revision != other._revision) {
            return _revision < other._revision ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        return (_major * 31 + _minor) * 31 + _revision;
    }

    /** @return "major.minor.revision", which fromString reads back */
    @Override
    public String toString() {
        return _major + "." + _minor + "." + _revision;
    }

    /** @return "major.minor", with ".revision" only when the revision is not 0 */
    public String toCompactString() {
        return _revision == 0 ? _major + "." + _minor : toString();
    }
}
