/*
 * Lets Dagger build BitmapFactory objects and fill their seven injected fields. attach looks up
 * one binding per dependency by class-name key, and getDependencies reports them all as
 * members-injection needs. get builds the object with the no-argument constructor, then hands it
 * to injectMembers, which copies each binding's value into the matching field. attach must run
 * before get or injectMembers, since both read the binding fields it sets.
 */
package com.evlaria.vector.free01.image;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.instantviewing.InstantViewingUtils;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix; true marks
    // the binding as singleton, matching the @Singleton class.
    super("com.evlaria.vector.free01.image.BitmapFactory", "members/com.evlaria.vector.free01.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The cast is unchecked because requestBinding returns an untyped binding; BitmapFactory.class
    // is passed as the class that requires it.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.evlaria.vector.free01.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", BitmapFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantViewingUtils", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.evlaria.vector.free01.content.MemoryManager", BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set and none into the get set, because the constructor takes
    // no arguments and every dependency arrives through fields.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    // Fields are written in a fixed order, one binding lookup each; if attach has not run, the
    // binding field is null and this call throws.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._memoryManager = _memoryManager.get();
  }
}
