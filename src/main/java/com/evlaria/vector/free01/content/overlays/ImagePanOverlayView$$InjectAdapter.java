/*
 * Supplies Dagger's object graph with a members-only binding that fills the three injected fields
 * of ImagePanOverlayView. The linker first resolves each dependency in attach, getDependencies
 * reports them to the graph, and injectMembers then assigns one instance from each binding to the
 * target object.
 */
package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members injector binding for {@code ImagePanOverlayView} instances.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter() {
        // The null provide key and the members key mean this binding injects into instances
        // created elsewhere instead of constructing them, and false marks it as not a singleton.
        super(null, "members/com.evlaria.vector.free01.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, and ImagePanOverlayView.class is passed as
        // the class that requires the binding.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.factories.ViewFactory", ImagePanOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.evlaria.vector.free01.content.RendererFactory", ImagePanOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set and none into getBindings, because they are
        // field dependencies rather than constructor arguments.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_rendererFactory);
    }

    @Override
    public void injectMembers(ImagePanOverlayView object) {
        // Must run after attach, otherwise these binding fields are still null; each field
        // receives whatever instance its binding's get returns.
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
