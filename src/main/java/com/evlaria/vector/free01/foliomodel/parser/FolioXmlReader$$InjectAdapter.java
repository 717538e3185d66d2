/*
 * Supplies FolioXmlReader instances to a Dagger object graph. attach looks up the bindings for
 * FolioFactory and PersistenceManager, getDependencies reports them to the graph, and get builds a
 * reader with its no-argument constructor and fills both fields through injectMembers. attach must
 * run before get or injectMembers, because both read the two binding fields it sets.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import com.evlaria.vector.free01.model.FolioFactory;
import com.evlaria.vector.free01.persistence.PersistenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader} members.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader>
    implements MembersInjector<FolioXmlReader>, Provider<FolioXmlReader> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public FolioXmlReader$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key. The true
    // flag marks the binding as a singleton, matching the @Singleton on the reader.
    super("com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader", "members/com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader", true, FolioXmlReader.class);
  }

  /**
   * Requests the bindings for the injected fields.
   */
  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.evlaria.vector.free01.model.FolioFactory", FolioXmlReader.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", FolioXmlReader.class);
  }

  /**
   * Declares the dependencies for injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> dependencies) {
    // Both bindings are injected-field dependencies. Nothing goes into getBindings because the
    // reader's constructor takes no arguments.
    dependencies.add(_folioFactory);
    dependencies.add(_persistenceManager);
  }

  /**
   * Creates an instance and injects its members.
   */
  @Override
  public FolioXmlReader get() {
    final FolioXmlReader result = new FolioXmlReader();
    injectMembers(result);
    return result;
  }

  /**
   * Populates injectable fields.
   */
  @Override
  public void injectMembers(FolioXmlReader object) {
    // Each get() resolves the dependency from the graph. These assignments write package-private
    // fields, so the adapter has to sit in the reader's package.
    object._folioFactory = _folioFactory.get();
    object._persistenceManager = _persistenceManager.get();

  }

}
