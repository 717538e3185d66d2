/*
 * Lets Dagger 1 build and fill an InstantViewingUtils at runtime. attach looks up one binding per
 * injected dependency through the Linker, and getDependencies reports those six as field-injection
 * dependencies. get calls the no-argument constructor and then injectMembers, which copies each
 * binding's current instance into the matching field. attach must run before get or injectMembers,
 * because until then every binding field is null.
 */
package com.evlaria.vector.free01.instantviewing;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.utils.HttpUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class InstantViewingUtils$$InjectAdapter extends Binding<InstantViewingUtils> implements MembersInjector<InstantViewingUtils>, Provider<InstantViewingUtils> {

  /**
   * Each binding is resolved in attach and supplies the instance for one injected field of the
   * target.
   */
  private Binding<FolioViewModel> _folioModel;
  private Binding<StreamFactory> _streamFactory;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;

  public InstantViewingUtils$$InjectAdapter() {
    // The first key is the fully qualified class name used for providing, and the second is the
    // same name prefixed with members/ for field injection. true marks the binding as a singleton,
    // matching the class's @Singleton.
    super("com.evlaria.vector.free01.instantviewing.InstantViewingUtils", "members/com.evlaria.vector.free01.instantviewing.InstantViewingUtils", true, InstantViewingUtils.class);
  }

  /**
   * Used internally by dagger to inject Dependencies.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup key is a fully qualified type name, and InstantViewingUtils.class is passed as
    // the class requesting it.
    _folioModel = (Binding<FolioViewModel>)linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", InstantViewingUtils.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory", InstantViewingUtils.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", InstantViewingUtils.class);
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.HttpUtils", InstantViewingUtils.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", InstantViewingUtils.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", InstantViewingUtils.class);
  }

  /**
   * Used internally by dagger to inject Dependencies.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members set and none into getBindings, because the constructor takes no
    // arguments and only fields are injected.
    injectMembersBindings.add(_folioModel);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public InstantViewingUtils get() {
    // The object is built with the empty constructor and its fields are filled before it is
    // returned, so callers never see it half-injected.
    InstantViewingUtils result = new InstantViewingUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InstantViewingUtils object) {
    // These package-private fields can be written directly only because this adapter is in the
    // same package as InstantViewingUtils.
    object._folioModel = _folioModel.get();
    object._streamFactory = _streamFactory.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
  }

}
