/*
 * Wires ReadingApiMediator into the Dagger 1 graph by member injection only. attach asks the
 * Linker for a binding for each of the seven API fields, plus a members binding for the
 * JsApiMediator supertype. getDependencies reports all eight as member-injection dependencies.
 * injectMembers then copies each binding's get() result into the matching field before the
 * supertype binding fills the inherited fields. attach must run before injectMembers, because the
 * binding fields stay null until then.
 */
package com.evlaria.vector.free01.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code ReadingApiMediator}.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The null provide key and false singleton flag mean the graph never constructs a
    // ReadingApiMediator itself; it only fills the fields of an instance created elsewhere.
    super(null, "members/com.evlaria.vector.free01.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.evlaria.vector.free01.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The members/ key asks for the injector of JsApiMediator's own fields rather than for a
    // JsApiMediator instance.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  /**
   * Used internally obtain dependencies for an injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the member-injection set and none into getBindings, because no
    // constructor parameters are injected.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the member fields of {@code ReadingApiMediator} and its supertypes.
   */
  @Override
  public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Runs after the subclass fields are set, so the inherited JsApiMediator fields are filled
    // last.
    supertype.injectMembers(object);
  }
}
