package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from constructor injections and fields and methods.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag and the class that
    // requires it. The true flag makes the graph keep one AnalyticsApi, matching @Singleton.
    super("com.evlaria.vector.free01.jsapi.AnalyticsApi", "members/com.evlaria.vector.free01.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.evlaria.vector.free01.analytics.TrackerService", AnalyticsApi.class);
    // The "members/" key asks only for the field and method injection declared in JsApiService,
    // not for constructing one.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override public AnalyticsApi get() {
    // The constructor argument is filled first. The superclass members are injected before the
    // instance is handed out.
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
