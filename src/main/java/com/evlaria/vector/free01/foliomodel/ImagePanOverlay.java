/*
 * Overlay model for panning an image, with one asset and an optional initial viewport per
 * orientation.
 */
package com.evlaria.vector.free01.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Model for a simple image pan overlay.
 */
public class ImagePanOverlay extends Overlay {
	public Asset portraitAsset;

	public Asset landscapeAsset;

	/**
	 * Defaults to (0.5, 0.5); each instance creates its own PointF, so changing one overlay's
	 * anchor leaves the others untouched.
	 */
	public PointF anchorPoint = new PointF(0.5f, 0.5f);

	public Rect portraitInitialViewport;

	public Rect landscapeInitialViewport;

	public ImagePanOverlay(String id) {
		super(id);
	}

}
