/*
 * Injects six dependencies into a DpsAbstractWebView for a Dagger 1 object graph. attach asks the
 * linker for one binding per dependency, keyed by the type's fully qualified class name, and
 * stores it in a field. getDependencies reports those bindings, and injectMembers writes each
 * binding's get() result into the view's field of the same name. The binding fields stay null
 * until attach runs, so attach must come before the other two methods.
 */
package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector;
import com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing fields that should be injected into DpsAbstractWebView objects
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    /**
     * Corresponding binding in the application object graph to inject
     */
    private Binding<SignalFactory> _signalFactory;
    /**
     * Corresponding binding in the application object graph to inject
     */
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    /**
     * Corresponding binding in the application object graph to inject
     */
    private Binding<FolioViewGestureListener> _centralGestureListener;
    /**
     * Corresponding binding in the application object graph to inject
     */
    private Binding<BackgroundExecutor> _backgroundExecutor;
    /**
     * Corresponding binding in the application object graph to inject
     */
    private Binding<NetworkUtils> _networkUtils;

    /**
     * The WebViewUtils binding is resolved in attach like the other five; it carries no comment of
     * its own but follows the same rule.
     */
    private Binding<WebViewUtils> _webViewUtils;

    /**
     * Creates a binding representing DpsAbstractWebView objects' injected fields.
     */
    public DpsAbstractWebView$$InjectAdapter() {
        // The provide key is null because this binding only injects fields into an existing view
        // and never constructs one; false marks it as not a singleton, and the class is recorded
        // as what requires it.
        super(null, "members/com.evlaria.vector.free01.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    /**
     * @see dagger.internal.Binding#attach
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is a fully qualified type name; passing DpsAbstractWebView.class names the
        // requester if the linker cannot satisfy a key. The unchecked cast is why the method
        // suppresses warnings.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.evlaria.vector.free01.web.WebViewUtils", DpsAbstractWebView.class);
    }

    /**
     * @see dagger.internal.Binding#getDependencies
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into injectMembersBindings and none into getBindings, since each is consumed
        // only by field injection.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_centralGestureListener);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    /**
     * @see dagger.internal.Binding#injectMembers
     */
    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // The direct field writes compile because the adapter shares the view's package, which
        // also reaches the package-private _webViewUtils field.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}
