/*
 * Builds and fills LibraryViewModel instances for the Dagger object graph. attach resolves every
 * dependency binding by its key string. getDependencies reports which bindings feed the
 * constructor and which feed field injection. get creates the object from the two constructor
 * bindings and then sets the five fields through injectMembers. attach must run before get or
 * injectMembers, because all seven binding fields stay null until it does.
 */
package com.evlaria.vector.free01.library.model;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.operation.OperationManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.RenditionUtils;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Members injection for the dagger dependency injector
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * Bindings prefixed parameter_ supply constructor arguments, and those prefixed field__ supply
   * package-visible fields. LibraryModel is requested twice, once for each role.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<LibraryModel> parameter_libraryModel;
  private Binding<LibraryModel> field__libraryModel;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<RenditionUtils> field__renditionUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<OperationManager> field__operationManager;

  public LibraryViewModel$$InjectAdapter() {
    // The arguments are the key used to provide the type, the key used for members injection, a
    // true singleton flag matching the class's Singleton annotation, and the class itself.
    super("com.evlaria.vector.free01.library.model.LibraryViewModel", "members/com.evlaria.vector.free01.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", LibraryViewModel.class);
    parameter_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", LibraryViewModel.class);
    field__libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", LibraryViewModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    field__renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.RenditionUtils", LibraryViewModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", LibraryViewModel.class);
    field__operationManager = (Binding<OperationManager>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor inputs go into getBindings and field inputs into injectMembersBindings, so the
    // linker can tell which are needed to construct the object and which only to inject it.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_libraryModel);
    injectMembersBindings.add(field__libraryModel);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__renditionUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__operationManager);
  }

  @Override
  public LibraryViewModel get() {
    LibraryViewModel result = new LibraryViewModel(parameter_signalFactory.get(), parameter_libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    // Overwrites each field with the current value of its binding. These assignments run after the
    // constructor body has already executed.
    object._libraryModel = field__libraryModel.get();
    object._executor = field__executor.get();
    object._renditionUtils = field__renditionUtils.get();
    object._settingsService = field__settingsService.get();
    object._operationManager = field__operationManager.get();
  }

}
