/*
 * Downloads a folio's library preview for the descriptor's orientation from the distribution
 * service and scales it to the descriptor's width and height. A failed download gives null, which
 * is passed on to the caller instead of an error.
 */
package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.RefCountedBitmap;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        RefCountedBitmap fromRemote;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);
        
        // download the appropriate image
        fromRemote = _distributionService.getLibraryPreview(folio, orientation);

        RefCountedBitmap normalizedImage;

        if (fromRemote != null) {
            // scale the image to the descriptor's dimensions
            normalizedImage = _bitmapFactory.createScaledBitmap(fromRemote, width, height);

            // release the temporary bitmap from downloading
            if (normalizedImage != fromRemote) {
                // If the factory hands back the downloaded bitmap itself, that object is returned
                // with its reference intact. Otherwise only the scaled copy goes to the caller,
                // and the download's reference is dropped here.
                fromRemote.release();
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        } else {
            // fromRemote is null here, so the method returns null and logs the failure.
            normalizedImage = fromRemote;
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
        }

        return normalizedImage;
    }
}
