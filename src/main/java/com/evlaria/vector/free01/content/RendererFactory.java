/*
 * Single shared factory that picks a renderer by asset type. It gives PDF renderers and raster
 * renderers separate PrioritizedTaskSchedulers, both built on one BackgroundExecutor. The executor
 * comes through the constructor and the other collaborators through field injection, so those are
 * only set after construction. rendererForAsset() makes non-scalable PDF renderers or raster
 * renderers, and rendererForPdfAsset() lets the caller choose viewport scaling. releaseResources()
 * cancels pending work on both schedulers and queues a PDF library cleanup on the PDF scheduler.
 */
package com.evlaria.vector.free01.content;

import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {
    /**
     * Separate schedulers, each created with a limit of 1, let PDF work and raster work queue
     * independently of each other.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
    private final BackgroundExecutor _executor;

    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // single thread for PDF
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        // single thread for images
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Creates the default renderer for the given asset.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        // using asset class to discern renderer
        AbstractRenderer renderer;
        // Dispatch is by runtime class; a null asset falls through to the else branch, where
        // asset.getClass() throws NullPointerException.
        if (asset instanceof PdfAsset) {
            // The default PDF renderer is never viewport scalable, so calling setViewport() on it
            // throws.
            boolean isViewportScalable = false;
            renderer = new PdfAssetRenderer(article,
                                            (PdfAsset) asset,
                                            _pdfScheduler,
                                            _pdfManager,
                                            isViewportScalable,
                                            _folioViewUtils,
                                            _threadUtils,
                                            _bitmapFactory,
                                            _fileUtils);
            // The declared size is the asset's own size.
            renderer.setContentDeclaredSize(asset.size);

        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset,
                                               _rasterScheduler,
                                               _bitmapFactory);

        } else {
            throw new IllegalArgumentException(
                    "Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Creates a PDF renderer, viewport-scalable if requested
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset,
    	boolean isDeviceProfileLarge, boolean isViewportScalable) {
		
		AbstractRenderer renderer = new PdfAssetRenderer(article,
														 asset,
														 _pdfScheduler,
														 _pdfManager,
														 isViewportScalable,
														 _folioViewUtils,
														 _threadUtils,
														 _bitmapFactory,
														 _fileUtils);
		renderer.setContentDeclaredSize(asset.size);
		return renderer;
    }
    
    public void releaseResources() {
        // cancel any pending assets
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();
        
        // release PDF
        ListenableFutureTask<Boolean> releaseResourcesTask = 
        		ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        // Queued on the PDF scheduler after cancelAll(), so the library release goes through the
        // same queue as PDF renders; null is passed as its priority.
        _pdfScheduler.schedule(releaseResourcesTask, null);
    }
    
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Returns true whenever releaseResources() completes without throwing.
				pdfLib.releaseResources();
				return true;
			}
    	};
    }
}
