/*
 * Builds ContentFactory instances for a Dagger 1 object graph and fills in their seven field
 * dependencies. The graph first calls attach to look up one binding per dependency by its fully
 * qualified class name. It then reads getDependencies to learn that every dependency is needed for
 * members injection only. After that, get creates the factory with its no-argument constructor and
 * passes it to injectMembers, which copies each binding's current instance into the matching
 * package-private field.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.image.BitmapFactory;
import com.evlaria.vector.free01.pdf.PdfManager;
import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider<T>} implementation that injects its dependencies
 * and optionally its members.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
    implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each binding stays null until attach runs, so get and injectMembers fail with a
   * NullPointerException if they are called before linking.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key (the class name with a "members/"
    // prefix), true to mark the binding as a singleton, which matches @Singleton on
    // ContentFactory, and the class that requires the binding.
    super("com.evlaria.vector.free01.content.ContentFactory", "members/com.evlaria.vector.free01.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. ContentFactory.class is passed as
    // the requester, and the raw Binding result is cast to the field's generic type.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.evlaria.vector.free01.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.evlaria.vector.free01.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.evlaria.vector.free01.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Adds the bindings needed for members injection to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into getBindings, because
    // ContentFactory's constructor takes no arguments; every dependency reaches it through field
    // injection.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Returns an instance with all dependencies injected. This method may only
   * be used after all bindings created by this instance have been {@link
   * #attach attached}.
   */
  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the members of {@code object}.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // The fields are assigned directly, which works because the adapter sits in the same package
    // as ContentFactory's package-private fields. Each get() call resolves the dependency at
    // injection time.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
