package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * Base class for any asset used in a publication model, such as a raster
 * image, a PDF page or an html page. Holds the uri and dimensions of the asset.
 */
public abstract class Asset {
	public Uri uri;
	public Dimension size;

	public Asset(Uri uri, Dimension size) {
		// Checked only when assertions are enabled. The size is never checked.
		assert (uri != null);
		this.uri = uri;
		this.size = size;
	}
}
