package com.evlaria.vector.free01.foliomodel;

/**
 * Model for start overlay action
 */
public final class StartOverlayAction extends OverlayAction {
	/**
	 * Defaults to false. NextStateOverlayAction has the same flag.
	 */
	public boolean stopAtEnd = false;
}
