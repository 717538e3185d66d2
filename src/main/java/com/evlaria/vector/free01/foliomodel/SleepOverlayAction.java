package com.evlaria.vector.free01.foliomodel;

/**
 * Model for sleep overlay action
 */
public final class SleepOverlayAction extends OverlayAction {
	/**
	 * Defaults to zero milliseconds unless assigned.
	 */
	public int timeInMs = 0;
}
