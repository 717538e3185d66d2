/*
 * Dagger binding that builds the single LibraryModel instance. The linker calls attach first,
 * which looks up each dependency's binding by its fully qualified type name; get and injectMembers
 * only work after that, because the binding fields stay null until then. getDependencies tells the
 * graph which bindings feed the constructor and which feed field injection. get first calls the
 * two-argument constructor, then fills the seven injected fields through injectMembers.
 */
package com.evlaria.vector.free01.library.model;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs a {@link LibraryModel} and injects its members.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  /**
   * This binding and the next one supply the constructor arguments, so they must resolve before
   * the instance exists; the others are only used after construction.
   */
  private Binding<AuthenticationProvider> authenticationProviderParamBinding;
  private Binding<SignalFactory> signalFactoryParamBinding;

  public LibraryModel$$InjectAdapter() {
    super("com.evlaria.vector.free01.library.model.LibraryModel", "members/com.evlaria.vector.free01.library.model.LibraryModel", true, LibraryModel.class);
  }
  @Override
  public void attach(Linker linker) {
    // SignalFactory is requested twice under the same key: this binding feeds the constructor
    // parameter, and signalFactoryBinding feeds the _signalFactory field.
    signalFactoryParamBinding = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", LibraryModel.class);
    authenticationProviderParamBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.evlaria.vector.free01.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", LibraryModel.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryParamBinding);
    getBindings.add(authenticationProviderParamBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }
  @Override
  public LibraryModel get() {
    // Construction comes before field injection, so the injected fields are still null while the
    // constructor runs; LibraryModel's constructor only touches its parameters.
    final LibraryModel result = new LibraryModel(signalFactoryParamBinding.get(), authenticationProviderParamBinding.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(LibraryModel object) {
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
