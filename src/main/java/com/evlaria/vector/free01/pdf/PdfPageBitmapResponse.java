/*
 * Returns the outcome of a page render: status, page number, a ref-counted bitmap and the crop
 * box.
 */
package com.evlaria.vector.free01.pdf;

import android.graphics.Rect;

import com.evlaria.vector.free01.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {

    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
