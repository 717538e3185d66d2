package com.evlaria.vector.free01.webview;

import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsWebViewJavascriptInterface>} implementation. Note that this class
 * is not directly called by application code.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally by Dagger to fetch dependent bindings and create
   * relationships between bindings in the dependency graph. This method
   * should not be called by developers using Dagger.
   */
  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally by Dagger to fetch dependency sets from the
   * dependent bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_navigationController);
    dependencies.add(_externalIntentHandler);
  }

  /**
   * Injects any {@code @Inject} annotated members in the given instance.
   */
  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
