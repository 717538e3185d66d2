/*
 * Dagger binding that builds InstantDownloadUtils with its no-argument constructor and then fills
 * its five injected fields. The linker calls attach first, which looks up a binding for each
 * dependency by its class-name key. getDependencies reports those bindings to the graph. get
 * creates an instance and hands it to injectMembers, which copies in each binding's current value.
 * attach must have run before get or injectMembers, because the binding fields are null until
 * then.
 */
package com.evlaria.vector.free01.instantviewing;

import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of members for instances of {@link InstantDownloadUtils}.
 */
public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements MembersInjector<InstantDownloadUtils>, Provider<InstantDownloadUtils> {
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<SignalFactory> _signalFactory;

  public InstantDownloadUtils$$InjectAdapter() {
    // Passes the provide key and the members-injection key, which is the same class name prefixed
    // with "members/". The false flag marks the binding as not a singleton, and get builds a new
    // object on every call.
    super("com.evlaria.vector.free01.instantviewing.InstantDownloadUtils", "members/com.evlaria.vector.free01.instantviewing.InstantDownloadUtils", false, InstantDownloadUtils.class);
  }

  /**
   * Used internally to link bindings.
   */
  @Override 
  public void attach(Linker linker) {
    // Passing InstantDownloadUtils.class as the requesting class lets the linker name the
    // dependent type if a binding cannot be resolved; the raw Binding result is cast to the
    // expected type without a check.
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.evlaria.vector.free01.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.evlaria.vector.free01.utils.factories.StreamFactory", InstantDownloadUtils.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.FileUtils", InstantDownloadUtils.class);
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", InstantDownloadUtils.class);
  }

  /**
   * Used internally to obtain dependency information.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableReflective) {
    // All five dependencies go into the reflective set, and the injectable set is left unchanged.
    injectableReflective.add(_instantViewingUtils);
    injectableReflective.add(_streamFactory);
    injectableReflective.add(_fileUtils);
    injectableReflective.add(_folioXmlReader);
    injectableReflective.add(_signalFactory);
  }

  /**
   * Returns a provided instance.
   */
  @Override 
  public InstantDownloadUtils get() {
    InstantDownloadUtils result = new InstantDownloadUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members not injected by the constructor, such as fields
   * and methods.
   */
  @Override 
  public void injectMembers(InstantDownloadUtils object) {
    // These assignments reach package-private fields, so this adapter has to stay in the same
    // package as InstantDownloadUtils and those fields must not become private.
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._signalFactory = _signalFactory.get();
  }
}
