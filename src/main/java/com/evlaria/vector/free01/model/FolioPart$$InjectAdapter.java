/*
 * Dagger member injector for FolioPart. attach looks up the FileUtils binding and the ContentImpl
 * member injector, and getDependencies reports both. injectMembers fills _fileUtils and then hands
 * the object to the ContentImpl injector, so inherited fields are injected too.
 */
package com.evlaria.vector.free01.model;

import com.evlaria.vector.free01.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioPart$$InjectAdapter extends Binding<FolioPart> implements MembersInjector<FolioPart> {
  private Binding<FileUtils> _fileUtils;

  private Binding<ContentImpl> supertype;

  /**
   * The null provide key means this binding only injects members of an existing FolioPart and
   * never constructs one, which fits FolioPart being abstract.
   */
  public FolioPart$$InjectAdapter() {
    super(null, "members/com.evlaria.vector.free01.model.FolioPart", false, FolioPart.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", FolioPart.class);
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.evlaria.vector.free01.model.ContentImpl", FolioPart.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(FolioPart object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
