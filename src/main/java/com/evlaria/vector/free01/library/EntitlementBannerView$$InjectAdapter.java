/*
 * Lets the dependency graph fill the WebViewUtils field of an EntitlementBannerView that already
 * exists. attach resolves the WebViewUtils binding, and injectMembers copies its instance into the
 * view's package-private field when the view's constructor calls inject on the application graph.
 */
package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView>
    implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key means this binding only injects members and never constructs banner
    // views; false means it is not a singleton.
    super(null, "members/com.evlaria.vector.free01.library.EntitlementBannerView", false,
        EntitlementBannerView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
        "com.evlaria.vector.free01.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}
