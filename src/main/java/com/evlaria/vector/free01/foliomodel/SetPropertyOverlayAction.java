package com.evlaria.vector.free01.foliomodel;

/**
 * Model for property overlay action
 */
public final class SetPropertyOverlayAction extends OverlayAction {
	/**
	 * Name and value are both raw strings, null until set.
	 */
	public String propertyName;
	public String propertyValue;
}
