/*
 * Dagger binding that builds ConfigurationApi from two dependencies, DeviceUtils and
 * ExternalIntentHandler, and then applies JsApiService's member injections. attach must run before
 * get, because the three binding fields are null until then. Unlike the other API adapters, this
 * one is not a singleton binding, so each get builds a fresh instance.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from constructor injections and fields and methods.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false matches the missing @Singleton on ConfigurationApi, so Dagger does not cache the
    // result.
    super("com.evlaria.vector.free01.jsapi.ConfigurationApi", "members/com.evlaria.vector.free01.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The order of these requests does not matter, but each must resolve before get runs.
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.evlaria.vector.free01.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both constructor dependencies are listed as get bindings, and the supertype is listed only
    // as a members binding.
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public ConfigurationApi get() {
    // The argument order must match the constructor: DeviceUtils first, then
    // ExternalIntentHandler.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
