package com.evlaria.vector.free01.foliomodel;

/**
 * Model for stop overlay action
 */
public final class StopOverlayAction extends OverlayAction {
	// Empty
}
