/*
 * Turns a folio Tile into displayable content, choosing the view type from the runtime class of
 * the tile's content asset. Raster assets become a CrossfadeView with an optional blurred
 * background layer and a foreground layer. PDF assets become a CrossfadeView with an optional
 * blurred background, a full-page layer and a viewport layer. HTML assets become an HtmlAssetView.
 * Renderers come from the injected RendererFactory, and one injected SignalFactory is handed to
 * every view built here.
 */
package com.evlaria.vector.free01.content;

import android.content.Context;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.HtmlAsset;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.Tile;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory
{
    @Inject
    public ContentFactory() {}

    /**
     * Returns null when the tile is null or when its content is not a RasterAsset, PdfAsset or
     * HtmlAsset, so callers must handle a null result.
     */
    public IContent contentForTile(Article article, Tile tile, Context context)
    {
        IContent content = null;

        if (tile != null) {
            // A thumbnail that is not a RasterAsset, or a missing one, yields null, and the raster
            // and PDF paths then build no background view.
            RasterAsset blurredAsset = tile.browseThumbnail instanceof RasterAsset ? (RasterAsset) tile.browseThumbnail : null;
            if (tile.content instanceof RasterAsset) {
                content = contentForRasterAsset(article, (RasterAsset) tile.content, blurredAsset, context);
            }
            else if (tile.content instanceof PdfAsset) {
                content = contentForPdfAsset(article, (PdfAsset) tile.content, blurredAsset, context);
            }
            else if (tile.content instanceof HtmlAsset) {
                content = contentForHtmlAsset(article, (HtmlAsset) tile.content, blurredAsset, context);
            }
        }

        return content;
    }

    /**
     * The background and foreground layers each get their own renderer from rendererForAsset. The
     * third layer passed to CrossfadeView is null because a raster tile has no viewport layer.
     */
    private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset blurredAsset, Context context)
    {
        AssetView backgroundAssetView = (blurredAsset == null) ? null : new AssetView(
                context,
                blurredAsset,
                _rendererFactory.rendererForAsset(article, blurredAsset),
                LoadPriority.ContentType.TILE_BACKGROUND,
                _signalFactory);

        AssetView foregroundAssetView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.TILE_FOREGROUND,
                _signalFactory);

        return new CrossfadeView(
                context,
                LoadPriority.ContentType.TILE_BACKGROUND,
                backgroundAssetView,
                foregroundAssetView,
                null,
                _signalFactory,
                -1);
    }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset, RasterAsset blurredAsset, Context context)
    {
        // When there is no thumbnail, the second format argument is null, so the log line shows
        // "null" rather than failing on a dereference.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(),
                blurredAsset == null ? null : blurredAsset.uri.toString());

        // The tile may have no raster thumbnail; the crossfade then runs without a background.
        AssetView blurredAssetView = (blurredAsset == null) ? null : new AssetView(
                context,
                blurredAsset,
                _rendererFactory.rendererForAsset(article, blurredAsset),
                LoadPriority.ContentType.TILE_BACKGROUND,
                _signalFactory);

        // The same PdfAsset gets two views whose renderers differ only in the last boolean passed
        // to rendererForPdfAsset. This one loads at TILE_FOREGROUND priority.
        AssetView fullAssetView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset(article, asset, false, false),
                LoadPriority.ContentType.TILE_FOREGROUND,
                _signalFactory);

        // This second view of the same PDF loads at TILE_VIEWPORT priority and is passed to
        // CrossfadeView as its third layer.
        AssetView viewportAssetView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset(article, asset, false, true),
                LoadPriority.ContentType.TILE_VIEWPORT,
                _signalFactory);

        return new CrossfadeView(
                context,
                LoadPriority.ContentType.TILE_BACKGROUND,
                blurredAssetView,
                fullAssetView,
                viewportAssetView,
                _signalFactory,
                -1);
    }

    /**
     * The blurred thumbnail is accepted but not used here, so HTML tiles get no background layer.
     * Unlike the other two paths, no renderer is requested.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset blurredAsset, Context context)
    {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        return new HtmlAssetView(
                context,
                asset,
                LoadPriority.ContentType.TILE_FOREGROUND,
                article.getAndResetNamedAnchor(),
                article.isTrustedContent(),
                _signalFactory,
                _activityLifecycleService);
    }

    /**
     * These fields have package access so the inject adapter can assign them. They stay null until
     * injection. Only _rendererFactory, _signalFactory and _activityLifecycleService are read by
     * the methods in this class.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
}
