package com.evlaria.vector.free01.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AssetUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the AssetUtils class static fields and AssetUtils applications.
 * <li>Delegating injections to the fields' and methods' injection adapters.
 * <li>Transitively gathering this binding's dependencies.
 * </ul>
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    // The singleton flag true matches @Singleton on AssetUtils, so one instance holds the injected
    // Context.
    super("com.evlaria.vector.free01.utils.AssetUtils", "members/com.evlaria.vector.free01.utils.AssetUtils", true, AssetUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The key is the plain Context type name, so whichever binding provides
    // android.content.Context decides which context AssetUtils gets.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  /**
   * Gets the set of all keys required to satisfy {@link #get()}, and
   * in turn their required bindings.
   *
   * @param getBindings Set of bindings to add all keys to
   * @param injectMembersBindings Set of members injection bindings to add all keys to
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor argument, so it belongs in getBindings.
    getBindings.add(context);
  }

  @Override public AssetUtils get() {
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }

}
