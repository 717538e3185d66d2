/*
 * Fills the seven @Inject fields of ArticleViewController from a Dagger 1 object graph. The linker
 * first calls attach, which looks up one binding per field by the dependency's fully qualified
 * class name. getDependencies then reports those bindings so the graph can link them. Finally,
 * injectMembers copies each binding's value into the matching package-private field of an existing
 * controller. injectMembers depends on attach having run, because the binding fields stay null
 * until then.
 */
package com.evlaria.vector.free01.folioview.controller;

import com.evlaria.vector.free01.content.MemoryManager;
import com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;
import com.evlaria.vector.free01.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
  implements MembersInjector<ArticleViewController>
{
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter()
  {
    // The null provide key together with a "members/" key means this binding only injects fields
    // into a controller that already exists and never constructs one. The false argument marks it
    // as not a singleton.
    super(null, "members/com.evlaria.vector.free01.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  public void attach(Linker linker)
  {
    // Each key is the class name of the field's type, and ArticleViewController.class is passed as
    // the object requesting the binding.
    this._controllerFactory = ((Binding)linker.requestBinding("com.evlaria.vector.free01.folioview.controller.ViewControllerFactory", ArticleViewController.class));
    this._viewFactory = ((Binding)linker.requestBinding("com.evlaria.vector.free01.utils.factories.ViewFactory", ArticleViewController.class));
    this._articleCacheUtilities = ((Binding)linker.requestBinding("com.evlaria.vector.free01.folioview.cache.ArticleCacheUtilities", ArticleViewController.class));
    this._folioViewUtils = ((Binding)linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", ArticleViewController.class));
    this._threadUtils = ((Binding)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", ArticleViewController.class));
    this._memoryManager = ((Binding)linker.requestBinding("com.evlaria.vector.free01.content.MemoryManager", ArticleViewController.class));
    this._navController = ((Binding)linker.requestBinding("com.evlaria.vector.free01.folioview.controller.NavigationController", ArticleViewController.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All seven bindings go into the members-injection set and none into getBindings, because they
    // are only needed when injectMembers runs.
    injectMembersBindings.add(this._controllerFactory);
    injectMembersBindings.add(this._viewFactory);
    injectMembersBindings.add(this._articleCacheUtilities);
    injectMembersBindings.add(this._folioViewUtils);
    injectMembersBindings.add(this._threadUtils);
    injectMembersBindings.add(this._memoryManager);
    injectMembersBindings.add(this._navController);
  }

  public void injectMembers(ArticleViewController object)
  {
    // Each value is fetched from its binding at injection time. The controller's constructor reads
    // _viewFactory as soon as inject(this) returns, so every field must be set here first.
    object._controllerFactory = this._controllerFactory.get();
    object._viewFactory = this._viewFactory.get();
    object._articleCacheUtilities = this._articleCacheUtilities.get();
    object._folioViewUtils = this._folioViewUtils.get();
    object._threadUtils = this._threadUtils.get();
    object._memoryManager = this._memoryManager.get();
    object._navController = this._navController.get();
  }
}
