/*
 * Dagger binding that builds AuthenticationApi. attach must run first, because it resolves the
 * AuthenticationProvider binding and the JsApiService members binding; both fields stay null until
 * then. get passes the provider to the constructor and then injects the inherited members.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from constructor injections and fields and methods.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // Takes the provide key, then the members key, and true because the class is marked
    // @Singleton.
    super("com.evlaria.vector.free01.jsapi.AuthenticationApi", "members/com.evlaria.vector.free01.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", AuthenticationApi.class);
    // The "members/" key asks only for JsApiService's field and method injections, not a way to
    // construct it.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    // Runs after construction so that the base class's injected members are set before the
    // instance is returned.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
