/*
 * Target-based action model whose direction flag is fixed at construction; stopAtEnd starts false
 * and the inherited loopCount starts at 1.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Model for next state overlay action
 */
public final  class NextStateOverlayAction extends OverlayAction {
	public boolean isForwardDirection;
	public boolean stopAtEnd = false;
	
	public NextStateOverlayAction (boolean isForwardDirection) {
		super();
		this.isForwardDirection = isForwardDirection;
	}
}
