package com.evlaria.vector.free01.foliomodel;

/**
 * Model for button overlay. It doesnt do anything by itself, just holds state
 * info etc.
 * 
 */
public class ButtonOverlay extends BindableOverlay {
	/**
	 * Transition duration to transition between states, eg Up to Down to
	 * Selected.
	 */
	public int stateTransitionDuration = 500;
	/**
	 * All eight assets start null. Each orientation has one asset per state: normal, down,
	 * selected and disabled.
	 */
	public Asset landscapeNormalAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDisabledAsset;

	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitSelectedAsset;
	public Asset portraitDisabledAsset;

	public ButtonOverlay(String id) {
		super(id);
	}
}
