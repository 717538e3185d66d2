package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.content.IContent;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.model.Article;

/**
 * Content view for a single overlay, returned by getData.
 */
public interface IOverlayView extends IContent
{
	Overlay getData();

	/*
	 * The article in which the overlay exists.
	 */
	Article getArticle();
}
