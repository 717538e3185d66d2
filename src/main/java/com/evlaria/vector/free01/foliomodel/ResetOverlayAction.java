package com.evlaria.vector.free01.foliomodel;

/**
 * Model for reset overlay action
 */
public final class ResetOverlayAction extends OverlayAction {
	// Empty
}
