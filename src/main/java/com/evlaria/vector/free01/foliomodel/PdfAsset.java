/*
 * Asset for one page of a PDF, adding a page index to the uri and size.
 */
package com.evlaria.vector.free01.foliomodel;

import android.net.Uri;

/**
 * PDF asset
 */
public class PdfAsset extends Asset {
	public int pageIndex = 0;

	public PdfAsset(Uri uri, final int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
}
