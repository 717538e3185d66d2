/*
 * Supplies the PreviewCachingStrategyFactory to the dependency graph. get calls the no-argument
 * constructor, then injectMembers copies the FolioPreviewProvider from its binding into the
 * factory's field. create later hands that field to each new PreviewCachingStrategy, so attach has
 * to resolve the binding before any instance is built.
 */
package com.evlaria.vector.free01.library;

import com.evlaria.vector.free01.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory>
    implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // true marks the binding singleton, in line with the Singleton annotation, so every caller
    // shares one factory and therefore one provider reference.
    super("com.evlaria.vector.free01.library.PreviewCachingStrategyFactory", "members/com.evlaria.vector.free01.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.evlaria.vector.free01.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
