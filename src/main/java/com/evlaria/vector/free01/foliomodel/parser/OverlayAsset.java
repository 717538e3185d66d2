package com.evlaria.vector.free01.foliomodel.parser;

import com.evlaria.vector.free01.foliomodel.Dimension;

/**
 * Overlay asset data container.
 * Does not represent a unique file - 'tag' field is used for that.
 */
class OverlayAsset
{
	/** Optional indentifier for the asset */
	public String id;
	
	/** 
	 * Asset identifer string
	 */
	public String tag;
	
	/** Source of the asset */
	public String source;
	
	/**
	 * size has no default, while type falls back to RASTER if never assigned.
	 */
	public Dimension size;
	
	/** Type of the asset */
	public AssetType type = AssetType.RASTER;

	public boolean isLandscape;
}
