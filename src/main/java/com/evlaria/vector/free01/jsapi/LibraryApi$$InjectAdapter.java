/*
 * Builds LibraryApi instances for the object graph. get() passes the bound LibraryModel to the
 * constructor, then injectMembers fills the fields inherited from FolioApiService through that
 * class's members binding. attach must have run before get() is called.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link LibraryApi}.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // Has a provide key and a true singleton flag, matching @Singleton, so the graph keeps a
    // single LibraryApi.
    super("com.evlaria.vector.free01.jsapi.LibraryApi", "members/com.evlaria.vector.free01.jsapi.LibraryApi", true, LibraryApi.class);
  }

  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor argument goes in getBindings, and the parent's field-only binding goes in
    // injectMembersBindings.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
