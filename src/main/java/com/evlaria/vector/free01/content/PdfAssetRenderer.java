/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread. Setters store
 * scaling, viewport, window size, justification and scaling behavior, and render() turns that
 * state into a PdfPageBitmapRequest whose source rectangle comes from calculateSrcRect().
 * getPageBitmap() opens the PdfDocument lazily, attaches a PdfDocumentAdviseSink and issues the
 * asynchronous request. It then blocks on a shared lock object until the sink's callback, an
 * interrupt or a 15 second timeout sets a status. render() maps that status to an exception or
 * returns the bitmap tagged with viewport, scaling factor and crop box, and the document stays
 * open across renders until unload() releases it.
 */
package com.evlaria.vector.free01.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HorizontalJustification;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.ScalingBehavior;
import com.evlaria.vector.free01.foliomodel.VerticalJustification;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.image.RefCountedPdfBitmap;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.pdf.PdfPageBitmapRequest;
import com.evlaria.vector.free01.pdf.PdfPageBitmapResponse;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.PdfUtils;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {
	private boolean                     _isOverlay = false;        // is applying scaling/translation to overlay
	private boolean                     _isViewportScalable = false; // is scaled content previewable
	private final PdfAsset              _asset;
	/**
	 * _scalingFactor sets the request zoom and the size of the source rectangle, while
	 * _anchorScalingFactor is sent as the anchor zoom; setScalingFactor() keeps them equal unless
	 * the renderer is viewport scalable.
	 */
	private float                       _scalingFactor = 1f;
	private float                       _anchorScalingFactor = 1f;
	/**
	 * Upper bound computed once from the asset and used to clamp both factors on non-scalable
	 * renderers.
	 */
	private final float                 _maxAnchorScalingFactor;

	/**
	 * Viewport used by the last render; it stays empty until the first render, so the first render
	 * skips the viewport-change check.
	 */
	private Rect                        _prevViewportRect = new Rect();
	private Rect                        _viewportRect = new Rect();

	private Dimension                   _contentDeclaredSize = null;
	private Dimension                   _windowSize = null;
	private HorizontalJustification     _horizontalJustification = HorizontalJustification.LEFT;
	private VerticalJustification       _verticalJustification = VerticalJustification.TOP;
	private ScalingBehavior             _scalingBehavior = null;

	// page render state
	private PdfManager                  _pdfManager;
	/**
	 * _sink is replaced by each getPageBitmap() call and cleared when it returns; _pdfDoc is
	 * created on first use and kept until unload().
	 */
	private PdfDocumentAdviseSink       _sink = null;
	private PdfDocument                 _pdfDoc = null;
	ThreadUtils                         _threadUtils;
	BitmapFactory                       _bitmapFactory;
	final FileUtils                     _fileUtils;

	public PdfAssetRenderer(Article article, PdfAsset asset,
	                        PrioritizedTaskScheduler<LoadPriority> scheduler,
	                        PdfManager pdfManager,
	                        boolean isViewportScalable,
	                        FolioViewUtils utils,
	                        ThreadUtils threadUtils,
	                        BitmapFactory bitmapFactory,
	                        FileUtils fileUtils) {
		super(scheduler);

		// Only the article and its folio are checked here; the article itself is not stored.
		if (article == null || article.getFolio() == null) {
			throw new IllegalArgumentException("Article/Folio is NULL.");
		}

		_isViewportScalable = isViewportScalable;
		_asset = asset;
		_pdfManager = pdfManager;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}

	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {
		RefCountedPdfBitmap refBitmap = null;
		// Rendering blocks while waiting on the PDF callback, so the main thread is refused
		// outright.
		if (_threadUtils.isMainThread()) {
			throw new IllegalStateException("Should never render a PDF on the main thread!");
		}

		// Verify that the _viewportRect is not changed if not scalable.
		if (!_prevViewportRect.isEmpty() &&
			!_prevViewportRect.equals(_viewportRect)) {
			// A changed viewport is only allowed for viewport-scalable renderers; because
			// getViewport() returns the internal Rect, edits made through it count as a change
			// too.
			if (!_isViewportScalable) {
				throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
			}
		}

		// Recorded before the request, so the next render compares against this viewport.
		_prevViewportRect.set(_viewportRect);

		final String pdfPath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
		// Example: pageIndex 3 becomes 0-based page 2, and a pageIndex of 0 or below is clamped to
		// page 0.
		final int pageNum = Math.max(_asset.pageIndex - 1, 0); // pageIndex is 1-based
	
		// set up getPageBitmap request	
		PdfPageBitmapRequest req = new PdfPageBitmapRequest();
		req.filePath = pdfPath;
		req.pageNum = pageNum;
		req.zoomLevel = _scalingFactor;
		req.anchorZoomLevel = _anchorScalingFactor;
		req.scalingBehavior = _scalingBehavior;
		// Computed from the current scaling, viewport and overlay state; the same Rect is later
		// stored on the bitmap as its viewport.
		req.srcRect = calculateSrcRect();
		req.declaredSize = _contentDeclaredSize;
		req.viewportRect = _viewportRect;
		req.windowSize = _windowSize;
		req.horizontalJustification = _horizontalJustification;
		req.verticalJustification = _verticalJustification;
		req.isOverlay = _isOverlay;

		// call getPageBitmap
		PdfPageBitmapResponse rsp = getPageBitmap(req);
		if (rsp != null) {
			// Status codes come from getPageBitmap(): 7 from the sink or a failed bitmap copy, 6
			// after an interrupt, 5 after the timeout and 0 for success; any other status,
			// including the 1 set on a page mismatch, or a missing bitmap ends in
			// IllegalStateException.
			if (rsp.status == 7) { // out of memory
				throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
			} else if (rsp.status == 6 || // canceled
					rsp.status == 5) { // timed out
				throw new CancellationException("getPageBitmap is canceled.");
			} else if (rsp.status != 0 || rsp.refPdfBitmap == null) {
				throw new IllegalStateException("getPageBitmap failed");
			}

			// Process getPageBitmap response
			if (rsp.refPdfBitmap != null) {
				// Tags the bitmap with the source rect and scaling factor the request used and the
				// crop box the callback returned.
				rsp.refPdfBitmap.setViewport(req.srcRect);
				rsp.refPdfBitmap.setScalingFactor(_scalingFactor);
				rsp.refPdfBitmap.setCropBox(rsp.cropBox);
				refBitmap = rsp.refPdfBitmap;
			}
		}

		return refBitmap;
	}

	// getPageBitmap() call must be run on background thread
	private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest req) {

		// allocate PDF doc if needed
		if (_pdfDoc == null) {
			// Created once per renderer and reused by later renders until unload() clears it.
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(req.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}

		final long kTimeoutMillis = 15 * 1000;

		// A fresh lock and sink are made for each call, so a late callback from an earlier request
		// writes into that request's detached sink, not this one.
		final Object responseReadySignal = new Object();
		_sink = new PdfDocumentAdviseSink(responseReadySignal);
		_pdfDoc.attachSink(_sink);

		// open() is only attempted when the document is not already open.
		if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
			DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", req.filePath, req.pageNum);
			throw new IllegalStateException("Failed to open PDF file.");
		}

		// make page bitmap request
		final long startTime = System.currentTimeMillis();
		// The request is asynchronous, and the result arrives through the sink's
		// onPageBitmapReady().
		_pdfDoc.getPageBitmap(req);

		// wait for response from PdfDocumentAdviseSink; -1 means pending
		synchronized (responseReadySignal) {
			// Looping on the status covers a callback that fired before this block was entered, in
			// which case no wait happens, and wake-ups that come before any status is set.
			while (_sink._status == -1) {
				try {
					// Each pass waits up to 15 s, and the elapsed-time check below counts from
					// startTime; for example, a wait that returns after 15,000 ms with the status
					// still -1 sets status 5.
					responseReadySignal.wait(kTimeoutMillis); // timed wait
				} catch (InterruptedException ie) {
					// cancel any pending getPageBitmap ops
					DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
							req.filePath, req.pageNum, (System.currentTimeMillis() - startTime));
					// The interrupt is not rethrown: the pending request is cancelled, and status
					// 6 makes render() throw CancellationException.
					_pdfDoc.cancelGetPageBitmap();
					_sink._status = 6; // canceled
					break;
				}

				long duration = System.currentTimeMillis() - startTime;
				if (duration >= kTimeoutMillis) {
					DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
							req.filePath, req.pageNum, duration);
					_sink._status = 5; // timed out
				}

				// After a timeout or a callback reporting out of memory, the document is closed
				// and released through unload(), which leaves _pdfDoc null, so the next render
				// creates a new document.
				if (_sink._status == 5 ||
						_sink._status == 7) {
					// if timeout or out of memory, close the doc and unload the renderer
					_pdfDoc.close();
					unload();
					break;
				}
			}
		}
		// The null check is needed because unload() above may already have detached the sink and
		// cleared _pdfDoc.
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
		}

		// set the data members of the response
		PdfPageBitmapResponse rsp = new PdfPageBitmapResponse();
		rsp.status = _sink._status;
		if (rsp.status == 0) {
			// A success reported for a different page than the one requested is downgraded to
			// status 1.
			if (req.pageNum == _sink._pageNum) {
				rsp.pageNum = _sink._pageNum;
				if (_sink._bitmap != null) {
					try {
						// A bitmap is only attached when the sink delivered one; status 0 with no
						// bitmap leaves refPdfBitmap null, and render() then fails.
						rsp.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
						rsp.cropBox = _sink._cropBox;
					} catch (OutOfMemoryError e) {
						DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
						// If OOM thrown, make sure rsp.refPdfBitmap is not set.
                        rsp.refPdfBitmap = null;
                        rsp.status = 7;
					}
				}
			} else {
				DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
						req.filePath, req.pageNum, (System.currentTimeMillis() - startTime));
				rsp.status = 1;
			}
		}
		// Cleared after each request, so the field is null outside getPageBitmap().
		_sink = null;
		return rsp;
	}

	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	@Override
	public void setScalingFactor(float innerScalingFactor, float viewportScalingFactor) {
		// Non-scalable renderers render at a single clamped zoom; for example, a maximum of 2.0
		// and an inner factor of 3.0 give 2.0 for both fields. Scalable renderers keep the inner
		// factor as the anchor and use the viewport factor as the actual zoom.
		if (!_isViewportScalable) {
			_anchorScalingFactor = Math.min(_maxAnchorScalingFactor, innerScalingFactor);
			_scalingFactor = _anchorScalingFactor;
		} else {
			_anchorScalingFactor = innerScalingFactor;
			_scalingFactor = viewportScalingFactor;
		}
	}

	@Override
	public void setViewport(Rect viewportRect) {
		if (!_isViewportScalable) {
			throw new IllegalStateException(
					"Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
		}

		// Null or empty rects are ignored, and the previous viewport is kept.
		if (viewportRect != null && !viewportRect.isEmpty()) {
			_viewportRect.set(viewportRect);
		}
	}

	@Override
	public Rect getViewport() {
		// Returns the live internal Rect, not a copy.
		return _viewportRect;
	}

	@Override
	public void setContentDeclaredSize(Dimension declaredSize) {
		_contentDeclaredSize = declaredSize;
	}

	@Override
	public void setScalingBehavior(ScalingBehavior behavior) {
		// Any call, even with null, switches calculateSrcRect() to the overlay path for the rest
		// of this renderer's life.
		_isOverlay = true;
		_scalingBehavior = behavior;
	}

	@Override
	public void setWindowSize(Dimension windowSize) {
		_windowSize = windowSize;
	}

	@Override
	public void setHorizontalJustification(HorizontalJustification justification) {
		_horizontalJustification = justification;
	}

	@Override
	public void setVerticalJustification(VerticalJustification justification) {
		_verticalJustification = justification;
	}

	@Override
	public void unload() {
		// detach the sink and release the PDF document
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
			// Released through the library; getPageBitmap() also calls unload() right after
			// close() on a timeout or out of memory.
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			_pdfDoc = null;
		}
	}

	private Rect calculateSrcRect() {
		// Example: a 1024x768 asset at factor 1.5 gives (0, 0, 1536, 1152).
		int wSrc = Math.round(_asset.size.width * _scalingFactor);
		int hSrc = Math.round(_asset.size.height * _scalingFactor);

		Rect srcRect = new Rect(0, 0, wSrc, hSrc);
		// Overlay placement is delegated to PdfUtils, which is given the window size, scaling
		// behavior and both justifications.
		if (_isOverlay) {
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize,
					_asset.size,
					_viewportRect,
					_scalingBehavior,
					_scalingFactor,
					_verticalJustification,
					_horizontalJustification);
		} else {
			// Clip the source to the viewport.
			if (_viewportRect != null && !_viewportRect.isEmpty()) {
				// Example: with viewport (0, 0, 800, 600), the rect above becomes (0, 0, 800,
				// 600); if the two do not overlap, Rect.intersect() leaves srcRect as the full
				// scaled page.
				srcRect.intersect(_viewportRect);
			}
		}

		DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d)" +
						" _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
				srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
				(_windowSize != null) ? _windowSize.width : 0,
				(_windowSize != null) ? _windowSize.height : 0,
				(_viewportRect != null) ? _viewportRect.left : 0,
				(_viewportRect != null) ? _viewportRect.top : 0,
				(_viewportRect != null) ? _viewportRect.right : 0,
				(_viewportRect != null) ? _viewportRect.bottom : 0);
	
		return srcRect;
	}

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

	/**
	 * The sink attached to the pdf doc.
	 * onPageBitmapReady() stores the result and signals _responseReadySignal.
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		/**
		 * Starts at -1, which the wait loop treats as pending; all four result fields are written
		 * by onPageBitmapReady() under the shared lock.
		 */
		public int _status = -1;
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;
		/**
		 * The same object the waiting thread synchronizes and waits on, so notify() here wakes
		 * that thread.
		 */
		private final Object _responseReadySignal;

		public PdfDocumentAdviseSink(Object responseReadySignal) {
			_responseReadySignal = responseReadySignal;
		}

		// Invoked by the PdfDocument when the bitmap has been rendered.
		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
			synchronized (_responseReadySignal) {
				_status = status;
				_pageNum = pageNum;
				_cropBox = cropBox;
				_bitmap = bitmap;
				_responseReadySignal.notify();
			}
		}
	}
}
