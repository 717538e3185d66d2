/*
 * Fills the WebViewUtils field of an HtmlLibraryView that already exists. attach resolves the
 * WebViewUtils binding from the linker, and injectMembers copies that binding's instance into the
 * view's package-private field.
 */
package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView>
    implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;

  public HtmlLibraryView$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.library.HtmlLibraryView", false,
        HtmlLibraryView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
        "com.evlaria.vector.free01.web.WebViewUtils", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The dependency is recorded as a member-injection dependency because it reaches the view
    // through a field, not through a constructor argument.
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}
