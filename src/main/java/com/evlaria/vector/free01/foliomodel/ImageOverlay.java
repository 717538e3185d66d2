package com.evlaria.vector.free01.foliomodel;

import android.graphics.Color;

/**
 * Model for a simple image overlay.
 */
public class ImageOverlay extends Overlay {
	public Asset portraitAsset;

	public Asset landscapeAsset;

	public Asset portraitPdfThumbnail;

	public Asset landscapePdfThumbnail;

	/**
	 * 0 is a fully transparent color int, unlike pdfBackgroundColor, which defaults to opaque
	 * white.
	 */
	public int backgroundColor = 0;

	/**
	 * By default there is no scaling and the image is centered on both axes.
	 */
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;

	public VerticalJustification verticalJustification = VerticalJustification.CENTER;

	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

	/**
	 * background color to be used in pdf layout
	 */
	public int pdfBackgroundColor = Color.WHITE;

	public ImageOverlay(String id) {
		super(id);
	}
}
