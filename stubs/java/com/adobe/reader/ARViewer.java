// Stand-in for the PDF engine's native viewer (a JNI wrapper around the engine's viewer instance and its
// render thread). It keeps one worker thread, on which PageView opens documents and renders pages.
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {
    private final ExecutorService _workerThread;
    private double _dpi;

    public ARViewer(Context context, PdfLibrary pdfLibrary) {
        _dpi = context.getResources().getDisplayMetrics().densityDpi;
        _workerThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, "ARViewer");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void close() {
        _workerThread.shutdown();
    }

    public void postToWorkerThread(Runnable runnable) {
        _workerThread.execute(runnable);
    }

    /**
     * The stand-in keeps no page cache: each page bitmap is released by its PageView.
     */
    public void trimCache(ARDocViewManager docViewManager) {
    }

    public void setDPI(double dpi) {
        _dpi = dpi;
    }

    public double getDPI() {
        return _dpi;
    }
}
