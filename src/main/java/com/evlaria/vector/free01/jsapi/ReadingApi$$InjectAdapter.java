/*
 * Builds ReadingApi for the object graph. get() constructs it with the bound FolioViewModel, then
 * fills the fields inherited from FolioApiService through that class's members binding. attach
 * must run before get() or injectMembers.
 */
package com.evlaria.vector.free01.jsapi;

import com.evlaria.vector.free01.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link ReadingApi}.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // The true singleton flag matches @Singleton, so one ReadingApi is shared.
    super("com.evlaria.vector.free01.jsapi.ReadingApi", "members/com.evlaria.vector.free01.jsapi.ReadingApi", true, ReadingApi.class);
  }

  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.evlaria.vector.free01.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The view model feeds the constructor, so it goes in getBindings; the parent binding only
    // injects fields, so it goes in injectMembersBindings.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
