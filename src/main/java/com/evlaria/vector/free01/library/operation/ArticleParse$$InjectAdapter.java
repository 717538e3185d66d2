/*
 * Performs field injection for ArticleParse objects in the Dagger graph. The null provide key
 * means it never constructs one, so callers create the operation and then pass it to
 * injectMembers. attach resolves the four field bindings plus a members binding for Operation.
 * injectMembers fills this class's fields and then delegates to that binding for the fields
 * ArticleParse inherits.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injection for the dagger dependency injector
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // The false flag marks the type as not a singleton.
    super(null, "members/com.evlaria.vector.free01.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", ArticleParse.class);
    // This binding injects Operation's own members, so inherited fields are set without this
    // adapter naming them.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.evlaria.vector.free01.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go to injectMembersBindings and none to getBindings, since this adapter
    // builds no instances.
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }

}
