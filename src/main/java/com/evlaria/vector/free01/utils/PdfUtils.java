package com.evlaria.vector.free01.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HorizontalJustification;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.ScalingBehavior;
import com.evlaria.vector.free01.foliomodel.VerticalJustification;
import com.evlaria.vector.free01.image.BitmapFactory;

/** A grab bag of static utility functions used when integrating with PDF Android API */
public class PdfUtils {

    // Set to true to paint a friendly string identifying the rendered duration
    public static boolean engraveRenderedDuration = false;

    /**
     * Each axis is rounded on its own. For example, 100x50 at 1.5 gives 150x75, and at 0.333 gives
     * 33x17.
     */
    public static Dimension calScaledSize(final Dimension size, double scale) {
        return new Dimension(
            (int)Math.round(size.width * scale),
            (int)Math.round(size.height * scale));
    }

    /**
     * Returns the destination rect in window coordinates. Returns null, after logging, when either
     * size is null or isNull.
     */
    public static Rect calculateOverlayRect(
        final Dimension windowSize,
        final Dimension cropBoxSize,
        ScalingBehavior scalingBehavior,
        double anisomorphicScaleFactor,
        final VerticalJustification verticalJustification,
        final HorizontalJustification horizontalJustification)
    {
        // Sanity check args
        Rect result = null;
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(
                DpsLogCategory.PDF,
                "PdfUtils.calculateCanvasOffset windowSize is null");
        } else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(
                DpsLogCategory.PDF,
                "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        } else {

            // Calculate the scalings that fit the crop box to the window on each axis
            final double hScale = windowSize.width / (double)cropBoxSize.width;
            // Example: a 800x600 window and a 400x400 crop box give hScale 2.0 and vScale 1.5.
            final double vScale = windowSize.height / (double)cropBoxSize.height;

            // Handle the scaling behavior option
            double scaleX;
            double scaleY;
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                // Stays within both the window borders and the cropbox boundaries, such that no
                // content is cropped
                final double isoScale = Math.min(hScale, vScale);
                // With the example sizes, min(2.0, 1.5) = 1.5 gives 600x600, so the whole crop box
                // fits in both directions.
                scaleX = scaleY = isoScale;
            } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // Each axis is scaled independently to fill the window, ignoring the crop box
                // aspect ratio
                scaleX = hScale;
                // Aspect ratio is not kept. With the example sizes the result fills 800x600
                // exactly.
                scaleY = vScale;
            } else {
                // Scaling factor is interpreted as an absolute scale applied to both axis
                scaleX = scaleY = anisomorphicScaleFactor;
            }

            // Scale the cropbox
            final int scaledWidth = (int)Math.min(
                Math.round(scaleX * (double)cropBoxSize.width),
                windowSize.width);
            // Clamping keeps the origins at or above 0. For example, a factor of 3 on a 400-wide
            // box gives 1200, which is clamped to 800.
            final int scaledHeight = (int)Math.min(
                Math.round(scaleY * (double)cropBoxSize.height),
                windowSize.height);

            // Vertical justification
            final int originTop;
            if (verticalJustification == VerticalJustification.TOP) {
                originTop = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                originTop = (windowSize.height - scaledHeight);
            } else { // VERTICAL_CENTER
                // Integer division floors, so an odd leftover pixel goes below the content.
                originTop = (windowSize.height - scaledHeight) / 2;
            }

            // Horizontal justification
            final int originLeft;
            if (horizontalJustification == HorizontalJustification.LEFT) {
                originLeft = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                originLeft = windowSize.width - scaledWidth;
            } else { // HORIZONTAL_CENTER
                originLeft = (windowSize.width - scaledWidth) / 2;
            }

            // Set the result
            result = new Rect(
                originLeft,
                originTop,
                originLeft + scaledWidth,
                originTop + scaledHeight);
        }

        return result;
    }

    /** Calculate the subregion of the compositing source to be cropped such that only the area
     * within the viewport to be scaled and rendered in the overlay
     * @param windowSize size of the available window area
     * @param viewport the bounds of the source representing the desired visible content area, or
     * null for no cropping
     * @param scalingBehavior how to scale toward the window bounds
     * @param anisomorphicScaleFactor how much to uniformly scale independent of the window or crop
     * aspect ratios
     * @param verticalJustification how the content should be justified relative to the window frame
     * @param horizontalJustification how the content should be justified relative to the window
     * frame
     * @return rect that should be cropped from the source/overlay such that only the content in the
     * viewport gets scaled & rendered (with any overflow clipped)
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(
        final Dimension windowSize,
        final Dimension cropBoxSize,
        final Rect viewport,
        ScalingBehavior scalingBehavior,
        final double anisomorphicScaleFactor,
        final VerticalJustification verticalJustification,
        final HorizontalJustification horizontalJustification)
    {
        // The result starts off representing the entire source/overlay
        final int scaledWidth = (int) Math.round(cropBoxSize.width * anisomorphicScaleFactor);
        // Only the factor is used here, whatever scalingBehavior says.
        final int scaledHeight = (int) Math.round(cropBoxSize.height * anisomorphicScaleFactor);
        // windowSize and cropBoxSize must be non-null and not isNull; calculateOverlayOffset
        // dereferences the rect, which is null otherwise.
        final Rect result = new Rect(0, 0, scaledWidth, scaledHeight);

        // Compute where on screen the source will be scaled and positioned in the overlay
        final Point offset = calculateOverlayOffset(
            windowSize,
            cropBoxSize,
            scalingBehavior,
            anisomorphicScaleFactor,
            verticalJustification,
            horizontalJustification);

        // Translate the source/overlay to offset in the global compositing coordinate system
        result.offset(offset.x, offset.y);

        // Clip to the viewport if provided
        if (viewport != null && !viewport.isEmpty()) {
            // Rect.intersect leaves result unchanged when there is no overlap, so a viewport that
            // misses the overlay keeps the whole source.
            result.intersect(viewport);
        }

        // Translate back into the source coordinate system
        if (offset != null) {
            // Example: with offset x 100, a viewport starting at 150 clips left to 150, which maps
            // back to 50 in source coordinates.
            final int deltaLeft = (result.left >= offset.x)? result.left - offset.x: result.left;
            final int deltaTop = (result.top >= offset.y)? result.top - offset.y: result.top;
            result.set(
                deltaLeft,
                deltaTop,
                deltaLeft + result.width(),
                deltaTop + result.height());
        }

        return result;
    }

    /**
     * Scale that brings the larger side of the asset to BitmapFactory.MAX_BITMAP_SIZE. If that
     * were 2048, a 4096x1024 asset would give 0.5. Small assets give a factor above 1.
     */
    public static float calculateMaxAnchorScalingFactor(final PdfAsset pdfAsset) {

        // Calculate a scale factor that scales the pdf asset closest to maxBitmapSize
        // So we sub sample the image once
        float maxBitmapSizeScale = 1.0f;
        if (pdfAsset != null && !pdfAsset.size.isNull()) {
            final int maxDim = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            maxBitmapSizeScale = (float)BitmapFactory.MAX_BITMAP_SIZE / (float)maxDim;
        }
        // Returns 1.0 when the asset is null or its size isNull.
        return maxBitmapSizeScale;
    }

    private static Point calculateOverlayOffset(
        final Dimension windowSize,
        final Dimension cropBoxSize,
        ScalingBehavior scalingBehavior,
        double anisomorphicScale,
        final VerticalJustification verticalJustification,
        final HorizontalJustification horizontalJustification)
    {
        // Get the destination rect, and return the top left offset
        final Rect dst = calculateOverlayRect(
            windowSize,
            cropBoxSize,
            scalingBehavior,
            anisomorphicScale,
            verticalJustification,
            horizontalJustification);
        // The top-left corner of the destination rect is the translation applied to the source.
        return new Point(dst.left, dst.top);
    }
}
