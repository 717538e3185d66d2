package com.evlaria.vector.free01.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.content.delegates.IContentLifecycle;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * This class creates bitmaps via android's BitmapFactory api while
 * using the bitmap pool to recycle bitmaps.
 */
@Singleton
public class BitmapFactory
{
    /**
     * Fixed once when the class loads, from the system display metrics. It is always 2048 or 4096
     * and bounds every decode below.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
    @Inject BitmapPool _bitmapPool;
    @Inject BitmapUtils _bitmapUtils;
    @Inject FolioViewModel _model;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject SettingsService _settingService;
    @Inject FileUtils _fileUtils;
    @Inject MemoryManager _memoryManager;
    /**
     * A static field: the static injection class fills it, not injectMembers, so it is shared by
     * every instance.
     */
    @Inject static DeviceUtils _deviceUtils;

    @Inject
    public BitmapFactory() {
        // Fills the injected fields as soon as the object is built, even when it is created
        // without the adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    /*
     * Decodes an asset without going through the bitmap pool.
     *   1. The bitmap in options.inBitmap is reused when it matches the asset size
     *      and no sampling is needed; otherwise it is recycled.
     *   2. Instant viewable assets missing on disk are downloaded on demand.
     *   3. We run out of memory and attempt to reclaim some by invoking _memoryManager.onOutOfMemory.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Article article, 
    		final Overlay overlay, final IContentLifecycle.LifecycleState state, 
    		final Asset asset, android.graphics.BitmapFactory.Options options)
    {
    	Bitmap bitmap = null;
    	// Without caller options, a fresh mutable Options is used, sampled so neither side exceeds
    	// MAX_BITMAP_SIZE.
    	if (options == null)
    	{
    		options = new android.graphics.BitmapFactory.Options();
    		options.inMutable = true; 
    		options.inSampleSize = getMinimumInSampleSize(new Dimension(asset.size.width, asset.size.height));
    	}
    	else if (options.inBitmap != null)
    	{
    		// A passed-in inBitmap is only decoded into when there is no sampling and its size
    		// matches the asset exactly. Otherwise it is recycled, and the sample size is
    		// recomputed from the asset size.
    		if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight())
    		{
        		options.inBitmap.recycle();
        		options.inBitmap = null;
        		options.inSampleSize = getMinimumInSampleSize(new Dimension(asset.size.width, asset.size.height));
    		}
    	}

    	String assetPath = asset.uri.getPath();        	
		try {
			bitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);
			
			// This uses the article's own folio, not the current folio and the instant viewing
			// setting checked by isInstantViewable.
			if (article.getFolio().isInstantViewable() && !_fileUtils.pathExists(assetPath))
			{
				byte[] bitmapData = _instantViewingUtils.onDemandDownloadRasterAsset(assetPath);
				// A null download leaves bitmap as the result of the earlier decodeFile, which
				// Android returns as null for an unreadable file.
				if (bitmapData != null) 
				{
					bitmap = android.graphics.BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
				}
			}
			else
			{
				bitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);
			}				
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			// After an OutOfMemoryError, bitmap keeps its last assigned value, which may be null,
			// and the options are still returned.
			_memoryManager.onOutOfMemory(overlay, state);
		}
		// We set options.inBitmap to the decoded bitmap.
		options.inBitmap = bitmap;
		
		// Callers read the result from options.inBitmap; null means the decode or download
		// produced nothing.
		return options;
	}
    
    /*
     * Decode a file into a RefCountedBitmap.
     */
    public RefCountedBitmap decodeFile(String pathName)
    {
    	RefCountedBitmap refCountedBitmap = null;
    	
    	// The normalized path is used for both the existence check and every decode, so the two
    	// always agree.
    	String assetPath = _fileUtils.normalizeUnicodeInFilePath(pathName);
        boolean isInstantViewableFolio = isInstantViewable();
		boolean needsToDownload = isInstantViewableFolio && !_fileUtils.pathExists(assetPath);
		if (needsToDownload)
		{
			byte[] bitmapData = _instantViewingUtils.onDemandDownloadRasterAsset(assetPath);
			if (bitmapData != null) 
			{
				// Downloaded bytes go through decodeByteArray, so they get the same sampling and
				// pooling rules as files.
				refCountedBitmap = decodeByteArray(bitmapData, 0, bitmapData.length);
			}
		}
		else
		{
			// Only the bounds are read here. Android reports -1 for an unreadable file, which
			// yields a sample size of 1.
			Dimension dimension = getDimensions(assetPath);
	        int inSampleSize = getMinimumInSampleSize(dimension);
	        Dimension scaledDimension = getScaledDimensions(dimension, inSampleSize);
	        // Only full-size decodes draw from the pool. If the pool returns null, nothing is
	        // decoded and null is returned.
	        if (inSampleSize == 1) // if the image is small enough to use the bitmap from the cache	        	
	        {	        	
	        	refCountedBitmap = _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888, false);
	            if (refCountedBitmap != null)
	            {                            
	                // reuse the bitmap
	                android.graphics.BitmapFactory.Options options = 
	                		_bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
	                Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);
	                // Reuse only succeeded if the decoder wrote into the pooled bitmap itself. Any
	                // other non-null result means inBitmap was not used.
	                if (decodedBitmap == null || decodedBitmap != refCountedBitmap.getBitmap())
	                {	        		
		        		// the bitmap decoding failed so release the bitmap back to the pool 
		        		// and return null to indicate we couldn't retrieve the bitmap
		        		refCountedBitmap.release();
		        		refCountedBitmap = null;
	                }
	                else
	                {
	                	// Stores the options used for this decode on the pooled bitmap.
	                	refCountedBitmap.setOptions(options);
	                }
	            }
	        }
	        else
	        {
	        	// we are inSampling here we should not reuse/cache/pool the generated bitmaps
	        	android.graphics.BitmapFactory.Options options = 
	        			_bitmapUtils.createOptionsToRecycle(null, inSampleSize);
	        	Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(assetPath, options);
	        	
	        	refCountedBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
	        }
		}
        
        // Null here covers a failed download, a pool miss or a failed decode into the pooled
        // bitmap.
        if (refCountedBitmap == null)
        { 
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        
        return refCountedBitmap;
    }

    /*
     * Decode a byte array into a RefCountedBitmap.
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
    {
    	RefCountedBitmap refCountedBitmap = null;
    	
    	// The bounds come from the same offset and length that are decoded below.
    	Dimension dimension = getDimensions(data, offset, length);
        int inSampleSize = getMinimumInSampleSize(dimension);
        Dimension scaledDimension = getScaledDimensions(dimension, inSampleSize);
        if (inSampleSize == 1) // if the image is small enough to use the bitmap from the cache
        {	        	
        	refCountedBitmap = _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null)
            {                            
                // reuse the bitmap
                android.graphics.BitmapFactory.Options options = 
                		_bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);
                Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
               	if (decodedBitmap == null || decodedBitmap != refCountedBitmap.getBitmap())
               	{	        		
            		// the bitmap decoding failed so release the bitmap back to the pool 
            		// and return null to indicate we couldn't retrieve the bitmap
            		DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
            		refCountedBitmap.release();
            		refCountedBitmap = null;
               	}
               	else
               	{
               		refCountedBitmap.setOptions(options);
               	}
            }
        }
        else
        {
        	// we are inSampling here we should not reuse/cache/pool the generated bitmaps
        	android.graphics.BitmapFactory.Options options = 
        			_bitmapUtils.createOptionsToRecycle(null, inSampleSize);
        	Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
        	
        	refCountedBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }
        
        if (refCountedBitmap == null)
        { 
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
    	
        return refCountedBitmap;
    }

	/*
	 * Returns the dimensions of an asset on disk.
	 */
	private Dimension getDimensions(String assetPath)
    {    		    		
    	android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	android.graphics.BitmapFactory.decodeFile(assetPath, options);
    	
    	return new Dimension(options.outWidth, options.outHeight);
    }

	/*
	 * Returns the dimensions of an asset in a byte array.
	 */
	private Dimension getDimensions(byte[] data, int offset, int length)
    {    		    		
    	android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
    	
    	return new Dimension(options.outWidth, options.outHeight);
    }

	/*
	 * Returns an inSample that represents a power of two that will allow us to
	 * pull a version of the bitmap whose width and height are at most MAX_BITMAP_SIZE.
	 */
	public int getMinimumInSampleSize(Dimension dimension)
    {
    	int shrinkFactor = 1; 
        // Example with MAX 2048: 5000x3000 gives ceil(2.44)=3. That is not a power of two, so it
        // becomes 4, giving 1250x750, and 4 is returned. 4096x4096 gives 2, which is returned.
        // Ties use the height factor. Sizes within MAX, or -1, return 1.
        for (int width = dimension.width, height = dimension.height;
    	       (width > MAX_BITMAP_SIZE || height > MAX_BITMAP_SIZE);)
        {
        	double widthFactor = (double)width / (double)MAX_BITMAP_SIZE;
        	double heightFactor = (double)height / (double)MAX_BITMAP_SIZE;
        	// Compound assignment truncates the double product back to int.
        	shrinkFactor *= width > height ? Math.ceil(widthFactor) : Math.ceil(heightFactor);
        	
        	width /= shrinkFactor;
        	height /= shrinkFactor;
        	
        	// if shrinkFactor is not a power of 2
        	if (shrinkFactor != (1 << (int)Math.ceil(Math.log(shrinkFactor)/Math.log(2))))
        	{   
				// Android rounds a non-power-of-two inSampleSize down. Rounding up here keeps the
				// decoded size within MAX, so the returned value is always a power of two.
				shrinkFactor = 1 << (int)Math.ceil(Math.log(shrinkFactor)/Math.log(2));
	        	width = dimension.width / shrinkFactor;
	        	height = dimension.height / shrinkFactor;
        	}
        }

		return shrinkFactor;
    }

	/*
	 * Returns a Dimension object representing width and height 
	 * of a bitmap when inSample number is applied.
	 */
    public Dimension getScaledDimensions(Dimension dimension, int inSample)
    {
		if (inSample < 1)
		{
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}
		if (inSample != 1)
		{
			// Integer division truncates: 5000/4 gives 1250.
			return new Dimension(dimension.width / inSample, dimension.height / inSample);
		}
		// For 1, the same Dimension instance is returned, not a copy.
		return dimension;	
    }

	/*
	 * Returns a RefCountedBitmap that has been scaled to the 
	 * specified width and height.
	 */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap refCountedBitmap, int width, int height)
    {
		Bitmap bitmap = refCountedBitmap.getBitmap();
		int currentWidth = bitmap.getWidth();
		int currentHeight = bitmap.getHeight();
		// When the size already matches, the same object is returned and no pool bitmap is taken.
		RefCountedBitmap scaledBitmap = refCountedBitmap;
    	if (width != currentWidth || height != currentHeight)
        {
        	scaledBitmap = _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, false);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(scaledBitmap.getBitmap());
            // A null source rect draws the whole source stretched into the target. Filtering
            // smooths the resize.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
            // The pixels come from drawing, not decoding, so no decode options are kept.
            scaledBitmap.setOptions(null);
        }	
    	return scaledBitmap;
    }


	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap)
	{
		if (bitmap != null) 
		{ 
			// The pool is drained first when it cannot fit another bitmap of this size and config.
			if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))
			{
				_bitmapPool.drain();
			}
			
			// The copy keeps the source's config and mutability. The caller still owns the
			// original bitmap.
			Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(copiedBitmap, 1);
			return _bitmapPool.refCountPdfBitmap(copiedBitmap, options);
		}		
		// A null bitmap yields null.
		return null;
	}
	
	/*
	 * Asks the bitmap pool to release its resources.
	 */
	public void releaseResources(boolean hasToDiscardAll)
	{
		_bitmapPool.releaseResources(hasToDiscardAll);	
	}

	/*
	 * This method returns the max bitmap size [2048 or 4096] 
	 * based on the larger of the screen's width and height in pixels.
	 */
	private static int getMaxBitmapSize()
    {
    	int maxPixelSize;
    	// This runs during class initialization, before any injection, so only system resources
    	// are usable here.
    	DisplayMetrics device_metrics = Resources.getSystem().getDisplayMetrics();
        int max_dimension = Math.max(device_metrics.widthPixels, device_metrics.heightPixels);
        // Example: 1920x1080 gives 2048, 2560x1600 gives 4096. Anything above 4096 is logged and
        // still capped at 4096.
        if (max_dimension <= 2048)
        {
        	maxPixelSize = 2048;
        }
        else if ((max_dimension > 2048) && (max_dimension <= 4096))
        {
        	maxPixelSize = 4096;
        }
        else
        {
    		DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", max_dimension);         	
        	maxPixelSize = 4096;
        }

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxPixelSize);
        return maxPixelSize;
    }

	/*
	 * This method determines whether or not the current folio is instant viewable.
	 */
	private boolean isInstantViewable() {
		boolean bRet = false;
		// This is false when instant viewing is off, the model is null or there is no current
		// folio.
		if (_settingService.isInstantViewingTurnedOn() && _model != null) {
			Folio folio = _model.getCurrentFolio();
			if (folio != null) {
				bRet = folio.isInstantViewable();
			}
		}
		return bRet;
	}
}
