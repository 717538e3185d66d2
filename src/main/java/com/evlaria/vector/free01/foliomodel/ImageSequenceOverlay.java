package com.evlaria.vector.free01.foliomodel;

import java.util.List;

/**
 * Model for an image sequence overlay.
 */
public class ImageSequenceOverlay extends Overlay {

	/**
	 * Enabled by default, unlike MultiStateOverlay, where circular view defaults to false.
	 */
	public boolean circularViewEnabled = true;

	/**
	 * Defines whether the image sequence is scrolled by a swipe or drag.
	 */
	public boolean swipeEnabled = true;

	/**
	 * Defines whether the image sequence is scrolled by a tap.
	 */
	public boolean tapEnabled = true;

	/**
	 * Number of frames per second.
	 */
	public float framesPerSecond = 16;

	/**
	 * Neither asset list is initialized, so both stay null until assigned.
	 */
	public List<Asset> portraitAssets;

	public List<Asset> landscapeAssets;

	public boolean autoStart = false;
	public int autoStartDelay = 0;

	/**
	 * Number of times all images shall be presented, default value 0 indicates infinity.
	 */
	public int loopCount = 0;

	public boolean autoPlayStopAtLast = false;

	/**
	 * Starts false, so images play in list order unless this is set.
	 */
	public boolean reverseImageOrder = false;

	public ImageSequenceOverlay(String id) {
		super(id);
	}
}
