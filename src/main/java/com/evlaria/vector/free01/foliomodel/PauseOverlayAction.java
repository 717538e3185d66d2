package com.evlaria.vector.free01.foliomodel;

/**
 * Model for pause overlay action
 */
public final class PauseOverlayAction extends OverlayAction {
	// Empty
}
