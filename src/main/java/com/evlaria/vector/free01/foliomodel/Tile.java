/*
 * Holds one indexed piece of image data: its content asset, bounds and two thumbnails, all fixed
 * at construction.
 */
package com.evlaria.vector.free01.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A portion of image data
 *
 */
public class Tile
{
	public final int index;

	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;

	/**
	 * The list reference is final, but the list itself stays mutable, so overlays are added after
	 * the tile is built.
	 */
	public final List<Overlay> overlays = new ArrayList<>();

	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
	{
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
