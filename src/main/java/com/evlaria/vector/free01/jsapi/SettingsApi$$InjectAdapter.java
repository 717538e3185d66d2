package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code SettingsApi}.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
  /**
   * Dagger binding that both constructs SettingsApi and injects its supertype members.
   */
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // The non-null provide key lets SettingsApi be requested directly. The true singleton flag
    // matches @Singleton, so every mediator shares one instance and its one tracker handler.
    super("com.evlaria.vector.free01.jsapi.SettingsApi", "members/com.evlaria.vector.free01.jsapi.SettingsApi", true, SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  /**
   * Used internally obtain dependencies for an injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService is a constructor argument, so it belongs in getBindings. The supertype is
    // needed only for member injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@code SettingsApi}.
   */
  @Override
  public SettingsApi get() {
    // Construction happens first, then the JsApiService fields are injected.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the member fields of the supertypes of {@code SettingsApi}.
   */
  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }
}
