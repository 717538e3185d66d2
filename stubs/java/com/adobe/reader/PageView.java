// Stand-in for the PDF engine's native page view (a JNI wrapper that opens a document in the engine and
// renders its pages). It reads the PDF's own page tree in Java (page count and crop or media box of each
// page; objects inside compressed object streams are not seen) and answers each request once, on the
// viewer's worker thread, with a plain white page bitmap of the requested size: it draws no page content.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.pdf.PdfPageBitmapRequest;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageView {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog\\b");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");
    private static final String NUMBER = "\\s*(-?[0-9.]+)";

    private final PdfDocument _pdfDocument;
    /** The box of each page of the open file, in points; null while the file is not open. */
    private List<Rect> _pageBoxes;
    /** The request being answered; a cancelled one delivers nothing. */
    private RenderJob _currentJob;
    /** The last page bitmap, given back to the pool at the next request or on close. */
    private Bitmap _bitmap;

    public PageView(PdfDocument pdfDocument) {
        _pdfDocument = pdfDocument;
    }

    /**
     * Opens the document's file, calls PdfDocument.onOpened and answers the request.
     */
    public void openDocument(PdfPageBitmapRequest request) {
        post(new RenderJob(request, true));
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        post(new RenderJob(request, false));
    }

    public synchronized void cancelGetPageBitmap() {
        _currentJob = null;
    }

    public void closeDocument() {
        _pdfDocument.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeDocumentInternal();
            }
        });
    }

    public synchronized void closeDocumentInternal() {
        _pageBoxes = null;
        ARApp.getBitmapPool().releaseBitmap(_bitmap);
        _bitmap = null;
    }

    private void post(RenderJob job) {
        synchronized (this) {
            _currentJob = job;
        }
        _pdfDocument.postToWorkerThread(job);
    }

    private synchronized void open() throws IOException {
        _pageBoxes = readPageBoxes(_pdfDocument.getFilePath());
    }

    /**
     * A white bitmap of the source rectangle's size, or null when the pool has none.
     */
    private synchronized Bitmap render(PdfPageBitmapRequest request) {
        final ARBitmapPool bitmapPool = ARApp.getBitmapPool();
        bitmapPool.releaseBitmap(_bitmap);
        _bitmap = bitmapPool.getBitmap(request.srcRect.width(), request.srcRect.height());
        if (_bitmap != null) {
            _bitmap.eraseColor(Color.WHITE);
        }
        return _bitmap;
    }

    private void deliver(RenderJob job, int status, Bitmap bitmap, Rect cropBox) {
        synchronized (this) {
            if (_currentJob != job) {
                return;
            }
            _currentJob = null;
        }
        _pdfDocument.onPageBitmapReady(status, job._request.pageNum, bitmap, cropBox);
    }

    private final class RenderJob implements Runnable {
        private final PdfPageBitmapRequest _request;
        private final boolean _open;

        RenderJob(PdfPageBitmapRequest request, boolean open) {
            _request = request;
            _open = open;
        }

        @Override
        public void run() {
            int status;
            Bitmap bitmap = null;
            Rect cropBox = null;
            try {
                if (_open) {
                    open();
                    _pdfDocument.onOpened();
                }
                if (_request.pageNum < 0 || _request.pageNum >= _pageBoxes.size()) {
                    status = STATUS_FAILED;
                } else {
                    cropBox = _pageBoxes.get(_request.pageNum);
                    bitmap = render(_request);
                    status = (bitmap != null ? STATUS_OK : STATUS_OUT_OF_MEMORY);
                }
            } catch (OutOfMemoryError e) {
                status = STATUS_OUT_OF_MEMORY;
            } catch (Exception e) {
                DpsLog.w(DpsLogCategory.PDF, e, "PageView failed: %s, page %d", _pdfDocument.getFilePath(), _request.pageNum);
                status = STATUS_FAILED;
            }
            deliver(this, status, bitmap, cropBox);
        }
    }

    /**
     * Walks the page tree from the catalog; a page takes its /CropBox, else its /MediaBox, else the
     * box it inherits. Each box is given as Rect(0, 0, width, height).
     */
    private static List<Rect> readPageBoxes(String filePath) throws IOException {
        final RandomAccessFile file = new RandomAccessFile(filePath, "r");
        final byte[] bytes;
        try {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        } finally {
            file.close();
        }
        final String text = new String(bytes, "ISO-8859-1");

        final Map<String, String> objects = new HashMap<String, String>();
        String catalog = null;
        final Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            objects.put(object.group(1) + " " + object.group(2), object.group(3));
            if (CATALOG.matcher(object.group(3)).find()) {
                catalog = object.group(3);
            }
        }
        if (catalog == null) {
            throw new IOException("No readable page tree in " + filePath);
        }

        final Matcher pages = PAGES.matcher(catalog);
        pages.find();
        final List<Rect> boxes = new ArrayList<Rect>();
        addPages(objects, pages.group(1) + " " + pages.group(2), null, boxes);
        return boxes;
    }

    private static void addPages(Map<String, String> objects, String reference, Rect inheritedBox, List<Rect> boxes) {
        final String node = objects.get(reference);
        Rect box = readBox(node, "CropBox");
        if (box == null) {
            box = readBox(node, "MediaBox");
        }
        if (box == null) {
            box = inheritedBox;
        }

        final Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            final Matcher kid = REFERENCE.matcher(kids.group(1));
            while (kid.find()) {
                addPages(objects, kid.group(1) + " " + kid.group(2), box, boxes);
            }
        } else {
            boxes.add(box);
        }
    }

    private static Rect readBox(String node, String name) {
        final Matcher box = Pattern.compile("/" + name + "\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]").matcher(node);
        if (!box.find()) {
            return null;
        }
        final float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
        final float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        return new Rect(0, 0, Math.round(width), Math.round(height));
    }
}
