// Stand-in for the loader of the PDF engine's native library (libAdobeReader.so), which cannot be had.
// The engine face of this package (ARViewer, ARDocViewManager, PageView) is plain Java here, so there is
// nothing to load and initialization always succeeds.
package com.adobe.reader;

public class JNIInitializer {

    public static boolean ensureInit(String libraryPath) {
        return true;
    }
}
