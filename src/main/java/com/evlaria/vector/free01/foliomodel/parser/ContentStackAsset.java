package com.evlaria.vector.free01.foliomodel.parser;

/**
 * A set of renditions for a single asset
 *
 */
class ContentStackAsset
{
	/**
	 * The content page rendition.
	 */
	public AssetRendition content;

	/**
	 * A thumbnail of the content page.
	 */
	public AssetRendition thumbnail;

	/**
	 * The thumbnail image used by the scrubber.
	 */
	public AssetRendition scrubber;
}
