/*
 * Target-based action model for a slideshow, with a 2000 ms delay, zero transition time and all
 * flags off by default.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Model for play slideshow overlay action
 */
public final class PlaySlideshowOverlayAction extends OverlayAction {
	public int delayInMs = 2000;
	public boolean stopAtEnd = false;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
