package com.adobe.reader;

import android.content.Context;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PdfLibrary is the host of ARViewer.
 * It also acts like a holder of PdfDocuments as there could possibly be more than one PdfDocument need be managed when multiple documents are shown in the viewer.
 * 
 * ARViewer is created when a PdfLibrary is created and closed when the library closes.
 */
public class PdfLibrary {
    /**
     * All state is static, so every PdfLibrary instance shares one viewer, one document map and
     * one current document. A new instance replaces them.
     */
    private static boolean _initialized = false;
    private static ARViewer _arViewer = null;
    private static Context _appContext = null;
    private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
    private static PdfDocument _currentPdf = null;//only allow one document in caching for now;
    
    public PdfLibrary(Context context) {
        if(context == null) {
            throw new NullPointerException("context was null");
        }
        // If the native library fails to load, _initialized stays false. Most methods then return
        // early or return null; the viewer-based ones do nothing.
        _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
        if(_initialized) {
            _appContext = context;
            ARApp.init(_appContext);
            PdfLibrary._pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }
    
    public synchronized void close() {
        if(!_initialized) {
            return;
        }
        if(PdfLibrary._pdfDocMap != null) {
            for(PdfDocument pdfDoc : PdfLibrary._pdfDocMap.values()) {
                pdfDoc.close();
            }
            PdfLibrary._pdfDocMap.clear();
            PdfLibrary._pdfDocMap = null;
        }
        if(_arViewer != null) {
            _arViewer.close();
            _arViewer = null;
        }
        _currentPdf = null;
        _initialized = false;
        ARApp.close();        
        _appContext = null;
    }
    
    /**
     * Returns the PdfDocument for the given file path, creating it if needed, and adds a reference for the caller.
     * Returns null if the library is not initialized.
     */
    public synchronized PdfDocument newPdfDocument(String filePath) {
        if(filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        // The path is validated before the init check, so a null or empty path throws even when
        // the library is not initialized.
        if(!_initialized) {
            return null;
        }
        
        ARApp.getBitmapPool().onNewPDFDocument();
        
        // There is one PdfDocument per path. A second request for the same path returns the same
        // object with its count raised.
        PdfDocument pdfDoc = _pdfDocMap.get(filePath);
        if(pdfDoc == null) {
            pdfDoc = new PdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        pdfDoc.AddRef();//add ref for caller.
        
        return pdfDoc;
    }
    
    /**
     * Releases a reference to the document; when the last reference is released
     * the document is closed and removed from the library.
     */
    public synchronized  void releasePdfDocument(PdfDocument pdfDoc) {
        if(!_initialized) {
            return;
        }
        if(pdfDoc != null) {
            // The document is closed and dropped from the map only when its last reference is
            // released.
            if(pdfDoc.Release() == 0) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
                pdfDoc.close();
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    /**
     * called when a pdf document is about to get bitmap. 
     * @param pdfDoc
     */
    public synchronized void onGetPageBitmap(PdfDocument pdfDoc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
        // The current document holds its own reference, so it stays alive after the caller
        // releases theirs. Example: newPdfDocument gives count 1, getPageBitmap raises it to 2,
        // and the caller's release leaves 1. Another document's getPageBitmap then takes it to 0,
        // and it is closed and removed.
        releasePdfDocument(_currentPdf);//release previous pdf.
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    /**
     * A request is silently dropped when there is no viewer. PdfDocument.postToWorkerThread
     * instead throws when its library is null.
     */
    public void postToWorkerThread(Runnable run) {
        if(_arViewer != null) {
            _arViewer.postToWorkerThread(run);
        }
    }

    /**
     * release as many resource as possible.
     */
    public synchronized void releaseResources() {
        if(!_initialized) {
            return;
        }
        // The current document is released first. Anything still in the map after that is logged
        // as a leak and closed regardless of its count.
        releasePdfDocument(_currentPdf);
        _currentPdf = null;
        
        //close all pdfs.
        if(!_pdfDocMap.isEmpty()) {
            DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
            for(Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
                entry.getValue().close();
            }
            _pdfDocMap.clear();
        }
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }
    
    public synchronized void trimCache(ARDocViewManager docViewManager) {
        if(_arViewer != null) {
            _arViewer.trimCache(docViewManager);
        }
    }
    
    public void setDPI(double dpi) {
        if(_arViewer != null) {
            _arViewer.setDPI(dpi);
        } 
    }
    
    public double getDPI() {
        // Returns 0.0 when no viewer exists, for example before init or after close.
        return _arViewer != null ? _arViewer.getDPI() : 0.0;
    }
    
    public PdfDocument getCurrentPdf(){
        return _currentPdf;
    }
}
