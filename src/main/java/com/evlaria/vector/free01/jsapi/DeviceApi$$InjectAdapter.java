/*
 * Dagger binding that builds the DeviceApi singleton from three dependencies, then applies
 * JsApiService's member injections. attach resolves each dependency by its class-name key, and
 * getDependencies reports them so the graph can be checked for cycles. get can run only after
 * attach, because the bindings are null until then.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.purchasing.PurchasingServiceFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from constructor injections and fields and methods.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true marks this as a singleton binding, to match @Singleton on DeviceApi.
    super("com.evlaria.vector.free01.jsapi.DeviceApi", "members/com.evlaria.vector.free01.jsapi.DeviceApi", true, DeviceApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.evlaria.vector.free01.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The supertype binding injects only members of the base class, so the constructor runs here
    // in get.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The three constructor dependencies are get bindings, and the supertype is a members binding;
    // listing them here lets Dagger find cycles.
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public DeviceApi get() {
    // The argument order follows the constructor: DeviceUtils, NetworkUtils, then
    // PurchasingServiceFactory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
