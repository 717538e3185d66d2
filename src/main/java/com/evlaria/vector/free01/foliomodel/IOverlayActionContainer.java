package com.evlaria.vector.free01.foliomodel;

/**
 * Overlay action container interface, implemented by event triggers and group actions
 */
public interface IOverlayActionContainer {
	// EMPTY
}
