package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evlaria.vector.free01.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PdfDocument encapsulates a single pdf document.
 * PdfLibrary keeps one PdfDocument per file path and reference-counts it.
 */
public class PdfDocument {
    /**
     * Guarded by this object's monitor. PdfLibrary adds one reference per newPdfDocument call and
     * one more while this is its current document.
     */
    private int _refCount = 0;
    private final PdfLibrary _pdfLibrary;
    private final PageView _pageView;
    private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * Enforces at most one getPageBitmap in flight. Set by getPageBitmap; cleared by
     * onPageBitmapReady, cancelGetPageBitmap, close and closeInternal.
     */
    private AtomicBoolean _renderPending = new AtomicBoolean(false);
    private final String _filePath;
    private volatile boolean _opened = false;
    
    public PdfDocument(PdfLibrary library, String filePath) {
        this._pdfLibrary = library;
        this._filePath = filePath;
        this._pageView = new PageView(this);
    }
    
    public synchronized void AddRef() {
        _refCount++;
    }

    public synchronized int Release() {
        if(_refCount > 0) {
            _refCount--;
        } else {
            // An unbalanced Release throws instead of letting the count go negative.
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        return _refCount;
    }
    
    /**
     * Registers a sink to get notified when a bitmap is ready to use.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each sink is notified once per bitmap.
        if(sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    /**
     * Unregisters a sink that no longer needs bitmap notifications.
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if(sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }
    
    /**
     * This does not open anything or touch _opened. The real open happens in getPageBitmap through
     * PageView.openDocument, and _opened becomes true only when onOpened is called.
     */
    public boolean open() {
        return true;
    }
    
    public synchronized boolean isOpened() {
        return _opened;
    }
    
    /**
     * Closes the document and clears any pending render.
     */
    public void close() {
        // The flags are reset under the lock, but PageView is called after the lock is released.
        // This keeps the monitor free for onOpened and onPageBitmapReady, which take it.
        synchronized (this) {
            _renderPending.set(false);
            _opened = false;
        }
        this._pageView.closeDocument();
    }
    
    public void postToWorkerThread(Runnable run) {
        if(_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        _pdfLibrary.postToWorkerThread(run);
    }

    /**
     * Closes the document through the PageView's internal close path.
     */
    void closeInternal() {
        synchronized (this) {
            _renderPending.set(false);
            _opened = false;
        }
        this._pageView.closeDocumentInternal();
    }

    public String getFilePath() {
        return _filePath;
    }
    
    /**
     * Non-blocking call to begin the process of getting a bitmap asynchronously.
     * result will be delivered via onPageBitmapReady().
     * only allows one request at a time. if prior request has not returned, the method will fail.
     * 
     * @param request
     * @throws UnsupportedOperationException if prior request has not returned.
     */
    public void getPageBitmap(PdfPageBitmapRequest request) {
        // guard against multiple pending get bitmap operation.
        if(!_renderPending.compareAndSet(false, true)) {
            // compareAndSet makes check-and-set one step, so two concurrent callers cannot both
            // pass.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        
        // makes this document the current document in the library and releases the previous one.
        _pdfLibrary.onGetPageBitmap(this);
        
        // Until onOpened arrives, every request goes through openDocument rather than
        // getPageBitmap.
        if(!_opened) {
            _pageView.openDocument(request);
        } else {
            _pageView.getPageBitmap(request);
        }
    }
    
    /**
     * Cancels a pending getPageBitmap request.
     */
    public void cancelGetPageBitmap() {
        // getAndSet cancels PageView only if a request was actually pending, and only once per
        // request.
        if(_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public synchronized void trimCache(ARDocViewManager docViewManager) {
        if(this._pdfLibrary != null) {
            this._pdfLibrary.trimCache(docViewManager);
        }
    }

    public synchronized void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }
    
    /**
     * Notifies all attached sinks that a page bitmap is ready.
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        // Cleared before the sinks run, so a sink can issue the next getPageBitmap from its
        // callback without the guard throwing.
        this._renderPending.set(false);//no longer pending.
        
        // Sinks run on a snapshot taken under the lock, so attachSink or detachSink during
        // notification cannot break the iteration.
        List<IPdfDocumentAdviseSink> copy; 
        synchronized(PdfDocument.this) {
            copy = new ArrayList<IPdfDocumentAdviseSink>(this._sinkList);
        }
        for(IPdfDocumentAdviseSink sink : copy) {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }

}
