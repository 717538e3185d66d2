package com.evlaria.vector.free01.foliomodel;

/**
 * Base class, abstraction of the target based actions found in the model.
 */
public abstract class OverlayAction extends BaseOverlayAction {
	/**
	 * Null until set. Every target-based action inherits it.
	 */
	public String target;
}
