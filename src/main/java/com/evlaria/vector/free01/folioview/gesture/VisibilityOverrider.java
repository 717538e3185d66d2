package com.evlaria.vector.free01.folioview.gesture;

/**
 * This is used for things that can be considered visible, even if they're not (but should be treated as if they are, for purposes of logic)
 */
public interface VisibilityOverrider {
	/**
	 * True means logic should treat the object as visible even when it is not shown.
	 */
	boolean actingVisible();
}
