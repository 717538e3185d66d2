package com.evlaria.vector.free01.foliomodel;

/**
 * Base class, abstraction of any action definition in folio model including the
 * loopCount feature.
 */
public abstract class BaseOverlayAction {
	/**
	 * Every action and group defaults to a single run.
	 */
	public int loopCount = 1;
}
