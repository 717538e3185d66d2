/*
 * Loads the library preview image for one folio and orientation as an Operation. The URL comes
 * from the distribution service. If the image loader's disk cache file for that URL does not exist
 * yet, the image is fetched synchronously; on success the cache file's absolute path is kept for
 * getPreviewImagePath. postConstruct must run before the operation starts, so that the base class
 * creates its signals, registers with the manager, and sets the folio as owner.
 */
package com.evlaria.vector.free01.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    DistributionService _distributionService;

    @Inject
    FolioViewUtils _folioViewUtils;
    
    private Folio _folio;
    private String _previewImagePath;

    private Orientation _orientation;

    @Inject 
    ImageLoader _imageloader;

    protected LoadPreview(Folio folio, Orientation orientation, int width, int height) 
    {
        super(false);
        _folio = folio;
        _orientation = orientation;
        _imageloader = ImageLoader.getInstance();
    }

    @Override
    public void postConstruct() 
    {
        super.postConstruct();

        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable 
    {
        String url = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        File diskCached = _imageloader.getDiscCache().get(url);

        if (!diskCached.exists())
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
            Bitmap bitmap = _imageloader.loadImageSync(url);
            // A null bitmap means the load failed; Operation.run catches the FileNotFoundException
            // thrown here, stores it as the throwable and moves the state to FAILED.
            if (bitmap == null) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
                throw new FileNotFoundException(_folio.getId() + " download failed.");
            }
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
        }

        _previewImagePath = diskCached.getAbsolutePath();
    }

    public String getPreviewImagePath()
    {
        // Stays null until doWork finishes without throwing.
        return _previewImagePath;
    }
}
