/*
 * Horizontal justification values, each tied to the lowercase name that toString returns and
 * fromString parses.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * enumeration with values eg 'left', 'right'
 * 
 */
public enum HorizontalJustification {
	LEFT("left"), RIGHT("right"), CENTER("center");

	private HorizontalJustification(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Matching is case-sensitive via contentEquals, so any CharSequence works: "left" gives LEFT,
	 * but "Left" or null throws IllegalArgumentException.
	 */
	public static HorizontalJustification fromString(final CharSequence name) {
		if (name != null) {
			for (HorizontalJustification val : HorizontalJustification.values()) {
				if (val.toString().contentEquals(name)) {
					return val;
				}
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}

	private String _name;
}
