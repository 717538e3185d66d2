package com.evlaria.vector.free01.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** A RefCountedBitmap of a rendered PDF page, with the page's crop box. */
public class RefCountedPdfBitmap extends RefCountedBitmap {
    private Rect _cropBox = null;

    RefCountedPdfBitmap(Bitmap bitmap, BitmapPool pool) {
        super(bitmap, pool);
    }

    public Rect getCropBox() {
        return _cropBox;
    }

    public void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }
}
