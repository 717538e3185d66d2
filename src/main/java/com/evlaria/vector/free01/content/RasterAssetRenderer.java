/*
 * Renders a raster asset by decoding its file path through the injected BitmapFactory, on the
 * scheduler handed to the base class.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Creates bitmaps for raster assets
 */
public class RasterAssetRenderer extends AbstractRenderer {

	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset,
            PrioritizedTaskScheduler<LoadPriority> scheduler,
            BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }
    
    @Override
    public RefCountedBitmap render() {
    	// No result is kept in this class, so each call decodes again through the factory.
    	return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
