/*
 * Carries the parameters for rendering one PDF page to a bitmap: file, page, zoom, source and
 * viewport rectangles, sizes, overlay flag, scaling and justification.
 */
package com.evlaria.vector.free01.pdf;

import android.graphics.Rect;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HorizontalJustification;
import com.evlaria.vector.free01.foliomodel.ScalingBehavior;
import com.evlaria.vector.free01.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {

    public String filePath = null;

    /**
     * -1 marks a page number not yet set; both zoom levels default to 1.0 and justification
     * defaults to left and top.
     */
    public int pageNum = -1;
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    public Rect srcRect = null;
    public Dimension declaredSize = null;

    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;
    public ScalingBehavior scalingBehavior = null;

    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
