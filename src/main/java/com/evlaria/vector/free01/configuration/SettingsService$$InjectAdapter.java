/*
 * Dagger binding that builds SettingsService through its four-argument constructor. The linker
 * first calls attach to resolve a binding for each constructor dependency. getDependencies then
 * reports those four bindings for graph validation. get asks each binding for an instance and
 * passes them to the constructor in parameter order. attach must run before get, because the
 * binding fields start out null.
 */
package com.evlaria.vector.free01.configuration;

import com.evlaria.vector.free01.utils.NetworkUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SettingsService>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The two keys identify the provided type and its members injection. The true argument marks
    // the binding as a singleton, matching the @Singleton annotation on SettingsService.
    super("com.evlaria.vector.free01.configuration.SettingsService", "members/com.evlaria.vector.free01.configuration.SettingsService", true, com.evlaria.vector.free01.configuration.SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    configService = (Binding<ConfigService>)linker.requestBinding("com.evlaria.vector.free01.configuration.ConfigService", com.evlaria.vector.free01.configuration.SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>)linker.requestBinding("com.evlaria.vector.free01.configuration.LocalSettingsReader", com.evlaria.vector.free01.configuration.SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", com.evlaria.vector.free01.configuration.SettingsService.class);
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.NetworkUtils", com.evlaria.vector.free01.configuration.SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // Argument order must match the constructor: config service, settings reader, executor,
    // network utilities.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
