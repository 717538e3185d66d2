package com.evlaria.vector.free01.foliomodel;

/**
 * Overlay binding interface, implemented by binding types eg onEvent and match
 */
public interface IOverlayBinding {
	// EMPTY
}
