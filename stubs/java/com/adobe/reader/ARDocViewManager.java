// Stand-in for the PDF engine's native per-document view manager. The Java code only passes it on
// (always null, meaning every document), so the stand-in has no members.
package com.adobe.reader;

public class ARDocViewManager {
}
