/*
 * Injects the gesture detector into JavascriptEventToViewerGesture objects. attach requests the
 * FolioViewGestureDetector binding, getDependencies lists it for members injection, and
 * injectMembers copies its value into the object's field. There is no get method, so the graph
 * only fills in objects built elsewhere, such as one whose constructor passes itself to the
 * application graph.
 */
package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger-generated class for injecting references into JavascriptEventToViewerGesture.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture>
{
    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter()
    {
        // The null provide key means the graph never constructs this type and only injects its
        // members.
        super(null, "members/com.evlaria.vector.free01.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_centralGestureDetector);
    }

    @Override
    public void injectMembers(JavascriptEventToViewerGesture object)
    {
        object._centralGestureDetector = _centralGestureDetector.get();
    }
}
