/*
 * Draws an image overlay's raster or PDF asset inside an article page. With useAssetScaling, the
 * base AssetView does all sizing and drawing. Otherwise the constructor takes the overlay and
 * asset dimensions for the current orientation, derives a scaling adjuster and configures the
 * renderer, and onSizeChanged replaces the screen rect with the real view size. onDraw adopts the
 * newest posted bitmap, calls updateRects to place it with PdfUtils.calculateOverlayRect, paints
 * the overlay background color around the content, then draws the bitmap or fills with the PDF
 * background color.
 */
package com.evlaria.vector.free01.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.evlaria.vector.free01.content.AbstractRenderer;
import com.evlaria.vector.free01.content.AssetView;
import com.evlaria.vector.free01.content.LoadPriority;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.ScalingBehavior;
import com.evlaria.vector.free01.image.RefCountedPdfBitmap;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Member Variables
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final Article _article;
	/**
	 * The overlay supplies per-orientation bounds, scaling behavior, justification and both
	 * background colors.
	 */
	private final ImageOverlay _overlay;
	/**
	 * When true, every Rect and Dimension field below is null, and only the base class paths run.
	 */
	private final boolean _useAssetScaling;
	// _screenRect is only used by ImageOverlay
	private final Rect _screenRect;
	// Dimension of the croppedbox used to initalize super._canvasBitmapRect && _renderer.setContentDeclaredSize
	private final Rect _cropBox;
	/**
	 * Where the content sits inside _screenRect; recomputed by updateRects on every non-scalable
	 * draw.
	 */
	private final Rect _overlayRect;
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	/**
	 * Reused on every draw so painting the background allocates nothing.
	 */
	private final Background _background = new Background();

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ImageOverlayView(final Context context, final Article article, final ImageOverlay overlay, final Asset asset, final Orientation orientation,
			final AbstractRenderer renderer, final LoadPriority.ContentType contentType, final SignalFactory signalFactory, final boolean useAssetScaling)
	{
		// The base class is built before the null checks can run, so it receives the asset and
		// renderer first.
		super(context, asset, renderer, contentType, signalFactory);

		if (article == null)
		{
			throw new IllegalArgumentException("Article is null");
		}
		if (overlay == null)
		{
			throw new IllegalArgumentException("Overlay is null");
		}
		_article = article;
		_overlay = overlay;
		_useAssetScaling = useAssetScaling;

		if (_useAssetScaling)
		{
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		}
		else
		{
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			// The screen rect starts at the overlay's bounds for this orientation; onSizeChanged
			// later replaces it with the view's real size.
			if (orientation == Orientation.PORTRAIT)
			{
				_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			}
			else
			{
				// Landscape
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			}

			// It's preferable for the cropbox, but not vital, to match the overlay dimensions and for the rendering
			// in the container
			if (_asset instanceof RasterAsset)
			{
				// For raster assets, the crop box and asset size come from the overlay's asset for
				// this orientation rather than from _asset, and that asset must declare a size.
				final Asset pdfAsset = (orientation == Orientation.PORTRAIT) ? overlay.portraitAsset : overlay.landscapeAsset;
				if (pdfAsset.size == null)
				{
					throw new IllegalArgumentException("pdfAsset size is null");
				}
				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
			}
			else
			{
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);

			}

			// Calculate Scaling Factor
			if (_overlay.scalingBehavior != ScalingBehavior.NONE)
			{
				// Example: overlay 400x300 and asset 800x400 give widthScale 0.5 and heightScale
				// 0.75; the smaller, 0.5, fits the asset inside both sides. With NONE, the
				// adjuster is left unchanged.
				final float widthScale = (float) _overlayDimensions.width / (float) _assetDimensions.width;
				final float heightScale = (float) _overlayDimensions.height / (float) _assetDimensions.height;
				_scalingFactorAdjuster = Math.min(widthScale, heightScale);
			}

			// Set up the Renderer
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		if (_useAssetScaling)
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
		else
		{
			// The view's actual size replaces the overlay bounds for both placement and rendering.
			_screenRect.set(0, 0, w, h);
			_renderer.setWindowSize(new Dimension(w, h));
			DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top,
					_screenRect.right, _screenRect.bottom);
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (_useAssetScaling)
		{
			super.onDraw(canvas);
		}
		else
		{
			// A newly posted bitmap replaces the one on screen, and the old one is released so its
			// reference count drops.
			if (_postedBitmap != null)
			{
				if (_canvasBitmap != null)
				{
					_canvasBitmap.release();
					_canvasBitmap = null;
				}
				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}

			// With a scalable viewport, the bitmap is drawn only if it has a non-empty viewport,
			// was rendered at the current scaling factor, and that factor differs from the anchor
			// factor; otherwise the view is cleared to transparent.
			if (_renderer.isViewportScalable())
			{
				// Clear to transparent until a bitmap for the current scaling factor is ready.
				if (_canvasBitmap != null
						&& _canvasBitmap.getViewport() != null
						&& !_canvasBitmap.getViewport().isEmpty()
						&& _scalingFactor != _anchorScalingFactor
						&& _canvasBitmap.getScalingFactor() == _scalingFactor)
				{
					updateRects(_canvasBitmap.getViewport());
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
				else
				{
					canvas.drawColor(Color.TRANSPARENT);
				}
			}
			else
			{
				// Without a bitmap, the current viewport is used for placement.
				updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

				if ((_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null))
				{
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
				else
				{
					// No bitmap yet; fill the bitmap area with the overlay's pdf background color.
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
				}
			}
		}
	}

	private void paintBackgroundColor(final Canvas canvas, final Rect inner, final int color)
	{
		// Full-width bands go above and below the inner rect, and left and right strips span only
		// its height, so no area is painted twice. Example: canvas 100x200, inner (10,20,90,180)
		// give above 0,0,100,20, bottom 0,180,100,200, left 0,20,10,180 and right 90,20,100,180.
		_background.above.set(0, 0, canvas.getWidth(), inner.top);
		_background.bottom.set(0, inner.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, inner.top, inner.left, inner.bottom);
		_background.right.set(inner.right, inner.top, canvas.getWidth(), inner.bottom);

		_background.paint.setColor(color);

		// An inner edge touching the canvas edge yields an empty band, which is skipped.
		if (!_background.above.isEmpty())
		{
			canvas.drawRect(_background.above, _background.paint);
		}
		if (!_background.left.isEmpty())
		{
			canvas.drawRect(_background.left, _background.paint);
		}
		if (!_background.right.isEmpty())
		{
			canvas.drawRect(_background.right, _background.paint);
		}
		if (!_background.bottom.isEmpty())
		{
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	private void updateRects(final Rect viewport)
	{
		Rect croppedBox = null;

		// Use the crop box from the bitmap, instead of the whole bitmap size, if it's a RefCountedPdfBitmap
		if ((_canvasBitmap instanceof RefCountedPdfBitmap) && (_canvasBitmap.getBitmap() != null))
		{
			// A PDF bitmap's own crop box, when non-empty, replaces the stored one and stays in
			// effect for later calls.
			croppedBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}

		if ((croppedBox != null) && !croppedBox.isEmpty())
		{
			_cropBox.set(croppedBox);
		}

		// Content placement depends on the screen size, the crop box size, the scaling behavior,
		// the current scaling factor and both justifications.
		_overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()),
				_overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));

		// Start the bitmap rect at the overlay rect origin, but not before the viewport origin.
		int x = _overlayRect.left;
		int y = _overlayRect.top;

		// The bitmap's origin never lies before the viewport's origin.
		if (viewport != null && !viewport.isEmpty())
		{
			x = Math.max(x, viewport.left);
			y = Math.max(y, viewport.top);
		}

		// A scalable PDF render is drawn at its own pixel size; anything else is stretched to the
		// overlay rect.
		if ((_asset instanceof PdfAsset) && _renderer.isViewportScalable() && (_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null))
		{
			// Use the size of the rendered bitmap itself.
			_canvasBitmapRect.set(x, y, x + _canvasBitmap.getBitmap().getWidth(), y + _canvasBitmap.getBitmap().getHeight());
		}
		else
		{
			_canvasBitmapRect.set(x, y, x + _overlayRect.width(), y + _overlayRect.height());
		}

		// Since our image is being scaled by 1 on both sides.  Round the numbers off
		if ((_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC) && _overlayDimensions.equals(_assetDimensions)
				&& (Math.abs(_assetDimensions.width - _cropBox.width()) < 3)
				&& (Math.abs(_assetDimensions.height - _cropBox.height()) < 3))
		{
			// Snap edges that are within a few pixels of the screen rect
			_canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom;
			// For isoMorphic case always overlayRect should be equal to _canvasBitmapRect.
			_overlayRect.set(_canvasBitmapRect);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ImageOverlay getData()
	{
		return _overlay;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// IOverlayView
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Article getArticle()
	{
		return _article;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner Classes
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private class Background
	{
		/**
		 * Holds the four band rects painted around the overlay rect and the paint that carries the
		 * background color.
		 */
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}
}
