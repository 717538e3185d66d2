/*
 * Dagger binding that builds RendererFactory. attach() looks up one binding per dependency from
 * the Linker; get() calls the constructor with the BackgroundExecutor, then injectMembers() fills
 * the five injected fields. attach() must run before get() or injectMembers(), since both read the
 * bindings it sets. getDependencies() reports the executor as a construction dependency and the
 * other five as member-injection dependencies.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.evlaria.vector.free01.content.RendererFactory}
 */
public final class RendererFactory$$InjectAdapter
        extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<PdfManager> pdfManagerBinding;
    private Binding<FolioViewUtils> folioViewUtilsBinding;
    private Binding<BitmapFactory> bitmapFactoryBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<FileUtils> fileUtilsBinding;

    public RendererFactory$$InjectAdapter() {
        // The keys are the class name and its members key; the true flag marks the binding as a
        // singleton, matching @Singleton on RendererFactory.
        super("com.evlaria.vector.free01.content.RendererFactory", "members/com.evlaria.vector.free01.content.RendererFactory", true, RendererFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, and RendererFactory.class is passed as the
        // requester.
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", RendererFactory.class);
        pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.evlaria.vector.free01.pdf.PdfManager", RendererFactory.class);
        folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", RendererFactory.class);
        bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", RendererFactory.class);
        threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", RendererFactory.class);
        fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", RendererFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the executor is needed for construction; the other dependencies are set after
        // construction.
        getBindings.add(executorBinding);
        injectMembersBindings.add(pdfManagerBinding);
        injectMembersBindings.add(folioViewUtilsBinding);
        injectMembersBindings.add(bitmapFactoryBinding);
        injectMembersBindings.add(threadUtilsBinding);
        injectMembersBindings.add(fileUtilsBinding);
    }

    @Override
    public RendererFactory get() {
        // Construction comes first and member injection second, so the injected fields are still
        // unset while the constructor runs.
        RendererFactory result = new RendererFactory(executorBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RendererFactory object) {
        // Writes the package-private fields directly, so making those fields private in
        // RendererFactory would break this code.
        object._pdfManager = pdfManagerBinding.get();
        object._folioViewUtils = folioViewUtilsBinding.get();
        object._bitmapFactory = bitmapFactoryBinding.get();
        object._threadUtils = threadUtilsBinding.get();
        object._fileUtils = fileUtilsBinding.get();
    }
}
