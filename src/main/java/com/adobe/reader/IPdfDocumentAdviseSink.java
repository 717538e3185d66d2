package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the answer to a PdfDocument.getPageBitmap request; attached with PdfDocument.attachSink.
 */
public interface IPdfDocumentAdviseSink {
    /**
     * @param status 0 when the page was rendered; 6 cancelled, 7 out of memory, any other value a failure
     * @param pageNum the 0-based page of the request
     * @param bitmap the page bitmap (null on failure); it stays valid until the next request on the document
     * @param cropBox the page's crop box in PDF points
     */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
