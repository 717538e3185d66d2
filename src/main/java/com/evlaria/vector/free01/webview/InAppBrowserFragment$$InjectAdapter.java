/*
 * Creates and injects InAppBrowserFragment instances for Dagger's object graph. attach asks the
 * linker for bindings of the three services the fragment uses, and getDependencies reports them as
 * members-injection dependencies. injectMembers copies each binding's current value into the
 * fragment's matching field. get builds a fragment with its no-argument constructor and then runs
 * injectMembers on it, so attach must have run before get or injectMembers; otherwise the binding
 * fields are still null.
 */
package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated class for injecting references into InAppBrowserFragment.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment>
{
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter()
    {
        // The provide key is the plain class name and the members key adds the members/ prefix.
        // The false flag marks the binding as not singleton, so each get returns a new fragment.
        super("com.evlaria.vector.free01.webview.InAppBrowserFragment", "members/com.evlaria.vector.free01.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Keys are fully qualified type names, and InAppBrowserFragment.class is recorded as the
        // requester of each binding.
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.evlaria.vector.free01.web.WebViewUtils", InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.evlaria.vector.free01.webview.WebViewClientFactory", InAppBrowserFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three go into the members-injection set rather than getBindings, because they are
        // assigned to fields rather than passed to a constructor.
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get()
    {
        InAppBrowserFragment result = new InAppBrowserFragment();
        // The fragment's constructor also asks the application graph to inject it, so a fragment
        // built here has its fields assigned on both paths.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InAppBrowserFragment object)
    {
        // Each binding is read at injection time. The target fields are package-visible, which
        // allows this direct assignment from another class in the same package.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
