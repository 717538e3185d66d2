/*
 * Binding data naming an attribute and value to match, a target, and the attribute and the two
 * values to set on a match or a mismatch; the fields hold no logic.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Model for match overlay binding
 */
public class MatchOverlayBinding implements IOverlayBinding {
	public String attributeToMatch;
	public String valueToMatch;
	public String target;
	public String attributeToSet;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
