/*
 * Asset for a raster image, adding nothing to Asset's uri and size.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * Raster image asset.
 */
public class RasterAsset extends Asset {
	public RasterAsset(final Uri uri, final Dimension size) {
		super(uri, size);
	}
}
