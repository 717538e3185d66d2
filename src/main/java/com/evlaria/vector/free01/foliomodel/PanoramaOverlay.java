package com.evlaria.vector.free01.foliomodel;

/**
 * Model for panorama overlay.
 */
public class PanoramaOverlay extends Overlay {
	/**
	 * Limit on the rotation in y axis
	 */
	public float upLimit = 0.0f;
	/**
	 * Limit on the rotation in y axis
	 */
	public float downLimit = 0.0f;
	/**
	 * Limit on the rotation in x axis
	 */
	public float leftLimit = 0.0f;
	/**
	 * Limit on the rotation in x axis
	 */
	public float rightLimit = 0.0f;
	/**
	 * Initial value of x angle
	 */
	public float rotX = 0.0f;
	/**
	 * Initial value of y angle
	 */
	public float rotY = 0.0f;
	/**
	 * Initial value of the field of view, default value is 55 degrees
	 */
	public float initialFieldOfView = 55.0f;
	/**
	 * Minimum field of view, default value is 0 degrees
	 */
	public float minFieldOfView = 0.0f;
	/**
	 * Maximum value of the field of view, default value is 100 degrees
	 */
	public float maxFieldOfView = 100.0f;
	/**
	 *  if true use the default rectilinear field of view, otherwise
	 *  the field of view is vertical
	 */
	public boolean useRectilinearFieldOfView = false;
	/**
	 * Both arrays hold exactly six slots, each null until assigned, so every entry needs its own
	 * null check.
	 */
	public Asset[] landscapeAssets = new Asset[6];
	public Asset[] portraitAssets = new Asset[6];

	/**
	 * Only the id is set here. Every angle, limit and field of view keeps its default.
	 */
	public PanoramaOverlay(String id) {
		super(id);
	}
}
