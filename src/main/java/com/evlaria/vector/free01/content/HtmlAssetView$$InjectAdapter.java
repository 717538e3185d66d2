/*
 * Injects a HtmlAssetView through Dagger. attach resolves bindings for the lifecycle delegate
 * factory, the network and thread utilities, and the members of the DpsAbstractWebView superclass.
 * getDependencies reports all four as members-injection dependencies, and injectMembers sets the
 * three fields before delegating to the superclass binding. attach must run before injectMembers,
 * or the bindings are still null.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adaptor for HtmlAssetView
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // Registers only a members key, with no provider key, and is not a singleton.
    super(null, "members/com.evlaria.vector.free01.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // Requests the superclass's members binding by its members key, so the superclass's injected
    // fields are filled too.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.evlaria.vector.free01.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_contentLifecycleDelegateFactory);
    injectMembers.add(_networkUtils);
    injectMembers.add(_threadUtils);
    injectMembers.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // Superclass fields are injected after this class's own.
    supertype.injectMembers(object);
  }
}
