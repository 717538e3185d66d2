/*
 * Lets Dagger fill the injected fields of FolioActivity, and build new instances of it, by holding
 * one binding per field plus a binding for the DpsActivity superclass members. attach resolves
 * every binding from the linker by its string key. getDependencies reports those bindings so the
 * graph can link and check them. injectMembers then copies each binding's value into the matching
 * package-visible field and finally delegates to the superclass binding, while get just constructs
 * the activity and runs the same injection. attach must have run before get or injectMembers,
 * since every binding field is null until then.
 */
package com.evlaria.vector.free01.folioview;

import com.evlaria.vector.free01.content.ContentFactory;
import com.evlaria.vector.free01.content.MediaPlaybackManager;
import com.evlaria.vector.free01.content.RendererFactory;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.controller.ViewControllerFactory;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.DpsActivity;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representing property injection of {@code FolioActivity}, which has fields
 * with {@link javax.inject.Inject}.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements
        MembersInjector<FolioActivity>, Provider<FolioActivity> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<NavigationController> _navigationController;
    private Binding<ContentFactory> _contentFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationFactory> _operationFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FolioViewModel> _viewModel;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BitmapPool> _bitmapPool;
    private Binding<PdfManager> _pdfManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewGestureListener> _gestureListener;
    /**
     * Members-injection binding for DpsActivity, used so the superclass's own injected fields are
     * filled after this class's fields.
     */
    private Binding<DpsActivity> supertype;

    public FolioActivity$$InjectAdapter() {
        // Registers the key under which FolioActivity instances are provided (its fully qualified
        // name) and the members key (the same name with a members/ prefix); per Dagger's Binding
        // constructor the false marks this binding as not a singleton, and the class is recorded
        // as what requires it.
        super("com.evlaria.vector.free01.folioview.FolioActivity", "members/com.evlaria.vector.free01.folioview.FolioActivity", false, FolioActivity.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public void attach(final Linker linker) {
        // Each key is the dependency's fully qualified class name, and FolioActivity is passed as
        // the requester so a missing binding is reported against it; the keys must match the names
        // the providing modules bind, or linking fails.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", FolioActivity.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.NavigationController", FolioActivity.class);
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.evlaria.vector.free01.content.ContentFactory", FolioActivity.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader", FolioActivity.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.ViewControllerFactory", FolioActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", FolioActivity.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationFactory", FolioActivity.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", FolioActivity.class);
        _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", FolioActivity.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.evlaria.vector.free01.content.RendererFactory", FolioActivity.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", FolioActivity.class);
        _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapPool", FolioActivity.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.evlaria.vector.free01.pdf.PdfManager", FolioActivity.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.evlaria.vector.free01.content.MediaPlaybackManager", FolioActivity.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", FolioActivity.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", FolioActivity.class);
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
        _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
        // The superclass is requested by its members key rather than its provide key, because only
        // field injection into the existing object is wanted, not a new DpsActivity; the false
        // flag lets the lookup succeed even if DpsActivity declares no injected members of its
        // own.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.evlaria.vector.free01.utils.DpsActivity", FolioActivity.class, false, true);
    }

    /**
     * Used internally obtain dependencies.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Every binding, the superclass one included, goes into the members-injection set, so the
        // graph treats all of them as needed before a FolioActivity can be injected.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_contentFactory);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_viewModel);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_bitmapPool);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(supertype);
    }

    /**
     * Provides a new instance of {@code FolioActivity} with its dependencies injected.
     */
    @Override
    public FolioActivity get() {
        // A plain construction followed by the same field injection used for existing instances;
        // each get() call yields a fresh activity because the binding is not a singleton.
        final FolioActivity result = new FolioActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@link javax.inject.Inject} annotated fields in the given instance, satisfying its
     * dependencies. Dependencies should have been made available to this instance's linker by
     * {@link #attach(dagger.internal.Linker)}.
     *
     * @param object injection target instance.
     */
    @Override
    public void injectMembers(final FolioActivity object) {
        // Each field receives whatever its own binding returns, so whether two activities share an
        // instance depends on how that type is bound, not on this adapter; fields are set in
        // declaration order.
        object._deviceUtils = _deviceUtils.get();
        object._navigationController = _navigationController.get();
        object._contentFactory = _contentFactory.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._controllerFactory = _controllerFactory.get();
        object._libraryModel = _libraryModel.get();
        object._operationFactory = _operationFactory.get();
        object._executor = _executor.get();
        object._viewModel = _viewModel.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._bitmapPool = _bitmapPool.get();
        object._pdfManager = _pdfManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._persistenceManager = _persistenceManager.get();
        object._threadUtils = _threadUtils.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        // Runs last, so DpsActivity's injected fields are filled after all of FolioActivity's own;
        // without it the superclass fields would stay unset.
        supertype.injectMembers(object);
    }
}
