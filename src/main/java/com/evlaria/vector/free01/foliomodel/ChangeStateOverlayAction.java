package com.evlaria.vector.free01.foliomodel;

/**
 * Model for change state action
 */
public final class ChangeStateOverlayAction extends OverlayAction {
	/**
	 * Null until set. Nothing here checks that it names an existing state.
	 */
	public String state;
}
