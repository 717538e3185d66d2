/*
 * Gives shared access to one PdfLibrary built from the application context, and at construction
 * sets up a prioritized task scheduler on the injected background executor.
 */
package com.evlaria.vector.free01.pdf;

import com.adobe.reader.PdfLibrary;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {

    BackgroundExecutor _backgroundExecutor;

    PrioritizedTaskScheduler<Integer> _taskScheduler;

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor) {
        _backgroundExecutor = backgroundExecutor;
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

    }


    /**
     * Each call returns the same static instance, shared by any PdfManager objects; JVM class
     * initialisation makes the first, creating call thread-safe.
     */
    public PdfLibrary getPdfLibrary() {
        return PdfLibraryHolder.instance;
    }

    // Lazily creates the library on first access
    private static class PdfLibraryHolder {
        public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
    }


}
