package com.evlaria.vector.free01.foliomodel.parser;

import android.net.Uri;

import com.evlaria.vector.free01.foliomodel.Dimension;

/**
 * Internal asset structure used only by Folio parser
 *
 */
class AssetRendition
{
	/**
	 * Only the two flags have defaults; the other fields stay null until assigned.
	 */
	public AssetType type;
	public Dimension size;
	public Uri source;
	public boolean includesOverlays = false;
	public boolean paginated = false;
}
