/*
 * Asset for a web page, adding nothing to the uri and size kept by Asset.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * Web asset
 */
public class HtmlAsset extends Asset {
	public HtmlAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
