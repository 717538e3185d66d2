/*
 * Image scaling values, each tied to the lowercase name that toString returns and fromString
 * parses.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Enumeration representing scaling behavior for ImageOverlay eg
 * ScalingBehavior.ISOMORPHIC
 * 
 */
public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");

	private ScalingBehavior(final String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Case-sensitive match via contentEquals on any CharSequence: "none" gives NONE, while "None"
	 * or null throws IllegalArgumentException.
	 */
	public static ScalingBehavior fromString(final CharSequence name) {
		if (name != null) {
			for (ScalingBehavior val : ScalingBehavior.values()) {
				if (val.toString().contentEquals(name)) {
					return val;
				}
			}
		}

		throw new IllegalArgumentException("Unknown scaling behavior");
	}

	private String _name;
}
