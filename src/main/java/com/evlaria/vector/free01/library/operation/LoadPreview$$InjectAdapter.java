/*
 * Fills the injected fields of a LoadPreview through Dagger's binding API. attach must run first:
 * it asks the linker for one binding per field, keyed by the full name of the field's type, plus
 * the members binding of Operation. getDependencies reports all five as members-injection
 * dependencies. injectMembers then copies each binding's value into the object and hands the
 * object to the Operation binding, so the base class fields are filled too.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.distribution.DistributionService;
import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview>
    implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // No provide key is passed, so this binding can only inject the members of an existing
    // LoadPreview and never constructs one; false marks it as not a singleton.
    super(null, "members/com.evlaria.vector.free01.library.operation.LoadPreview", false, LoadPreview.class);
  }

  @Override
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.evlaria.vector.free01.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.evlaria.vector.free01.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", LoadPreview.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", LoadPreview.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LoadPreview object) {
    // This overwrites the ImageLoader that the LoadPreview constructor took from
    // ImageLoader.getInstance().
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    supertype.injectMembers(object);
  }
}
