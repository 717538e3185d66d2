/*
 * Helpers that pick the orientation-specific variant of folio and article data. The folio's
 * supported orientations decide the active orientation, and the device is asked only when both are
 * allowed. Article helpers read from the ArticleDescriptor while the article manifest is not
 * loaded and a descriptor is given, and from the Article otherwise. The device helper is a static
 * field set by Dagger static injection, so it must be injected before any orientation is resolved
 * for a folio that supports both.
 */
package com.evlaria.vector.free01.folioview.controller;

import android.graphics.Rect;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HtmlAsset;
import com.evlaria.vector.free01.foliomodel.LayoutType;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * run-time model and view helper functions related to orientation and the active object
 * and Folio
 */
@Singleton
public class FolioViewUtils {
	/**
	 * This stays null until static injection runs, and it is read only when a folio supports both
	 * orientations.
	 */
	@Inject static DeviceUtils _deviceUtils;

	public @Inject FolioViewUtils() { }
	
	/**
	 * Any supported-orientations value other than BOTH or LANDSCAPE_ONLY, such as portrait-only,
	 * keeps the PORTRAIT default.
	 */
	public Orientation getCurrentFolioOrientation(Folio folio) {
		Orientation orientation = Orientation.PORTRAIT;
		if(folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            // the orientation the current device is in
			orientation = _deviceUtils.getCurrentOrientation();
		} else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            // landscape-only folio, so use landscape
            orientation = Orientation.LANDSCAPE;
		}

		return orientation;
	}
	
	/**
	 * Any orientation other than PORTRAIT, including null, yields the landscape bounds.
	 */
	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
		return orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
		return this.getCurrentOverlayBounds(overlay, this.getArticleOrientation(article));
	}
	
	public Orientation getArticleOrientation(Article article) {
		return this.getCurrentFolioOrientation(article.getFolio());
	}
	
	public boolean articleIsPortrait(Article article) {
		return this.getArticleOrientation(article) == Orientation.PORTRAIT;
	}
	
	/**
	 * In portrait the narrow value comes first and in landscape the wide one does: with narrow 768
	 * and wide 1024, portrait gives (768, 1024) and landscape gives (1024, 768).
	 */
	public Dimension getCurrentFolioDimensions(Folio folio) {
		TargetDimension targetDims = folio.getTargetDimensions();
		return this.getCurrentFolioOrientation(folio) == Orientation.PORTRAIT ?
					new Dimension(targetDims.narrowDimension, targetDims.wideDimension) :
					new Dimension(targetDims.wideDimension, targetDims.narrowDimension);
	}
	
	/**
	 * The descriptor's tiles are used only while the manifest is unloaded and a descriptor exists;
	 * otherwise the article's own tiles are returned, which may be null.
	 */
	public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
		return this.articleIsPortrait(article) ? 
				( (!article.isArticleManifestLoaded() && (articleDescriptor != null) ) ? articleDescriptor.portraitTiles : article.getPortraitTiles() ) : 
				( (!article.isArticleManifestLoaded() && (articleDescriptor != null) ) ? articleDescriptor.landscapeTiles : article.getLandscapeTiles() );
	}
	
	/**
	 * Descriptor counts are returned as they are. A stored article count of -1 falls back to the
	 * tile list size, and if that list is null the result stays -1.
	 */
	public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
		int numberOfPages = 0;
		if(this.articleIsPortrait(article))
		{
			if(!article.isArticleManifestLoaded() && (articleDescriptor != null) )
				numberOfPages = articleDescriptor.portraitPages;
			else
			{
				numberOfPages = article.getPortraitPages();
				if(numberOfPages == -1)
				{
					List<Tile> portraitTiles = article.getPortraitTiles();
					if(portraitTiles != null)
						numberOfPages = portraitTiles.size();
				}
			}
		}
		else
		{
			if(!article.isArticleManifestLoaded() && (articleDescriptor != null) )
				numberOfPages = articleDescriptor.landscapePages;
			else
			{
				numberOfPages = article.getLandscapePages();
				if(numberOfPages == -1)
				{
					List<Tile> landscapeTiles = article.getLandscapeTiles();
					if(landscapeTiles != null)
						numberOfPages = landscapeTiles.size();
				}
			}
		}
		return numberOfPages;	
	}

	public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
		return this.articleIsPortrait(article) ? 
				( (!article.isArticleManifestLoaded() && (articleDescriptor != null) ) ? articleDescriptor.portraitLayoutPolicy : article.getPortraitLayoutPolicy() ) : 
				( (!article.isArticleManifestLoaded() && (articleDescriptor != null) ) ? articleDescriptor.landscapeLayoutPolicy : article.getLandscapeLayoutPolicy() );
	}
	
	/**
	 * There is no descriptor fallback here, so the flags always come from the article.
	 */
	public boolean isCurrentArticleSmoothscrolling(Article article) {
		return this.articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
	}
	/**
	 * The descriptor's target dimensions are chosen by the same manifest rule as the tiles, and
	 * the narrow and wide values are then swapped by orientation as in getCurrentFolioDimensions.
	 */
	public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {
		TargetDimension targetDims = ( (!article.isArticleManifestLoaded() && (articleDescriptor != null) ) ? articleDescriptor.targetDimensions : article.getTargetDimensions() );
		return this.articleIsPortrait(article) ?
					new Dimension(targetDims.narrowDimension, targetDims.wideDimension) :
					new Dimension(targetDims.wideDimension, targetDims.narrowDimension);
	}
	
	/**
	 * A null descriptor forces the article's own tiles. The method returns true at the first tile
	 * whose content is an HtmlAsset, and false for a null or empty list.
	 */
	public boolean isCurrentArticleHTML(Article article) {
		List<Tile> tiles = this.getCurrentArticleTiles(article, null);
		if(tiles != null)
		{
			for(Tile tile : tiles)
			{
				if(tile.content instanceof HtmlAsset)
					return true;
			}
		}
		return false;
	}

	
}
