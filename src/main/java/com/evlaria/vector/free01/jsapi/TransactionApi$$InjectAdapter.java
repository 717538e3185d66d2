/*
 * Dagger 1 binding that builds and fills `TransactionApi`. `attach` asks the linker for one
 * binding per injected field, plus a members-only binding for `JsApiService`. `getDependencies`
 * reports those bindings, and `get` builds an instance with the no-argument constructor, then
 * fills it through `injectMembers`. `attach` must run before `get` or `injectMembers`, because
 * every binding field stays null until then.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.auth.AuthenticationProvider;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.OperationFactory;
import com.evlaria.vector.free01.library.operation.OperationManager;
import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@code TransactionApi} instances and injects
 * their members, including those inherited from {@code JsApiService}.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  /**
   * Members-only binding of the superclass: it injects the fields `JsApiService` declares and
   * provides no instance of its own.
   */
  private Binding<JsApiService> supertype;
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;

  public TransactionApi$$InjectAdapter() {
    // The first key is used for provision and the "members/"-prefixed key for member injection.
    // `true` marks the binding as a singleton, matching the `@Singleton` on the class.
    super("com.evlaria.vector.free01.jsapi.TransactionApi", "members/com.evlaria.vector.free01.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /**
   * Requests the bindings for the injected fields and the superclass members.
   * @see dagger.internal.Binding#attach(Linker)
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.evlaria.vector.free01.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.evlaria.vector.free01.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The two flags request a binding that need not have injectable members and may come from a
    // library module, so a superclass with nothing to inject still links.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Registers the bindings this binding depends on.
   * @see dagger.internal.Binding#getDependencies()
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectTypeBindings) {
    // Every binding goes into the type set and none into the members set, because each one is
    // resolved as a full binding.
    injectTypeBindings.add(_libraryOperationFactory);
    injectTypeBindings.add(_authenticationProvider);
    injectTypeBindings.add(_libraryModel);
    injectTypeBindings.add(_operationManager);
    injectTypeBindings.add(_executor);
    injectTypeBindings.add(supertype);
  }

  /**
   * Creates a new TransactionApi and injects its members.
   * @see javax.inject.Provider#get()
   */
  @Override
  public TransactionApi get() {
      // The constructor is empty, so every injected field is null until `injectMembers` returns.
      TransactionApi result = new TransactionApi();
      injectMembers(result);
      return result;
  }

  /**
   * Injects the members of the given TransactionApi.
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(TransactionApi object) {
      object._libraryOperationFactory = _libraryOperationFactory.get();
      object._authenticationProvider = _authenticationProvider.get();
      object._libraryModel = _libraryModel.get();
      object._operationManager = _operationManager.get();
      object._executor = _executor.get();
      // Superclass members are injected last, after this class's own five fields.
      supertype.injectMembers(object);
  }

}
