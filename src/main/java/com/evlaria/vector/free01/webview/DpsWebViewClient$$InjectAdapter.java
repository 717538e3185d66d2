package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DpsWebViewClient>} implementation. Note that this class
 * is not directly called by application code.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    super("com.evlaria.vector.free01.webview.DpsWebViewClient", "members/com.evlaria.vector.free01.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  /**
   * Used internally by Dagger to fetch dependent bindings and create
   * relationships between bindings in the dependency graph. This method
   * should not be called by developers using Dagger.
   */
  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", DpsWebViewClient.class);
  }

  /**
   * Used internally by Dagger to fetch dependency sets from the
   * dependent bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_networkUtils);
  }

  /**
   * Return the requested {@code DpsWebViewClient}.
   */
  @Override
  public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated members in the given instance.
   */
  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }
}
