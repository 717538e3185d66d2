/*
 * Supplies ConfigService objects to the Dagger graph. attach asks the linker for the
 * ConfigXmlParser and HttpUtils bindings, getDependencies reports both as dependencies needed by
 * get, and get builds a ConfigService from their current values. attach must run before get, since
 * both binding fields stay null until then.
 */
package com.evlaria.vector.free01.configuration;

import com.evlaria.vector.free01.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
    implements Provider<ConfigService> {
  private  Binding<ConfigXmlParser> configParser;
  private  Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton annotation on
    // ConfigService.
    super("com.evlaria.vector.free01.configuration.ConfigService", "members/com.evlaria.vector.free01.configuration.ConfigService", true, ConfigService.class);
  }

  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>)linker.requestBinding("com.evlaria.vector.free01.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(
        configParser);
    
    getBindings.add(
        httpUtils);
    
  }

  @Override
  public ConfigService get() {
    
    ConfigService result = new ConfigService(
        configParser.get(),
        httpUtils.get());
    
    return result;
  }
}
