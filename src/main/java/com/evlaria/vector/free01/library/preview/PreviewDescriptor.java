package com.evlaria.vector.free01.library.preview;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.Orientation;

/**
 * Describes the parameters for a preview. This is used when constructing the cache key, etc.
 */
public class PreviewDescriptor {
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    /**
     * Create a preview descriptor based on a folio, orientation, and width.
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;

        // Widths of zero or less are rejected, so every descriptor has a positive width. The
        // prefetcher checks widths before building one.
        if (width <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        // get the target dimensions for the source image
        TargetDimension targetSize = folio.getTargetDimensions();

        // Height scales the wide dimension by the factor that maps the narrow dimension to width.
        // For example, narrow 768, wide 1024 and width 384 give ratio 2.0 and height 512. Without
        // target dimensions, height is width times 1.777, truncated: width 300 gives 533.
        if (targetSize != null) {
            // use the requested folio's dimensions to constrain the
            // output image
            double ratio = (double) targetSize.narrowDimension / (double) width;

            int height = (int) ((double) targetSize.wideDimension / ratio);
            this.dimensions = new Dimension(width, height);
        } else {
            // we only have the width, so assume a fixed aspect ratio
            this.dimensions = new Dimension(width, (int) (width * 1.777));
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEq = false;

        if (obj != null) {
            if (obj == this) {
                isEq = true;
            } else if (obj instanceof PreviewDescriptor) {
                PreviewDescriptor d = (PreviewDescriptor) obj;
                // Height is not compared; it is derived from width and the folio's target
                // dimensions.
                isEq = d.folio.equals(folio) && d.orientation.equals(orientation) && d.dimensions.width == dimensions.width;
            }
        }

        return isEq;
    }

    @Override
    public int hashCode() {
        // combine the hash codes of folio, orientation and dimensions
        return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
