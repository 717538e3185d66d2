/*
 * Supplies LocalSettingsReader to Dagger. attach requests the android.content.Context binding,
 * getDependencies lists it as a dependency of get, and get builds a reader from the current
 * Context. The true in the constructor call marks the binding as a singleton, matching the class's
 * @Singleton annotation, and attach must run before get.
 */
package com.evlaria.vector.free01.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader> {
  private  Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.evlaria.vector.free01.configuration.LocalSettingsReader", "members/com.evlaria.vector.free01.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(
        context);
    
  }

  @Override
  public LocalSettingsReader get() {
    
    LocalSettingsReader result = new LocalSettingsReader(
        context.get());
    
    return result;
  }
}
