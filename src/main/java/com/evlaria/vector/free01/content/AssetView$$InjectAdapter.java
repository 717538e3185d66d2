/*
 * Injects the four @Inject fields of AssetView from Dagger bindings. attach must run first: it
 * asks the Linker for each binding by its class-name key. getDependencies then reports those
 * bindings as members-injection dependencies, and injectMembers copies each binding's current
 * value into the matching field of the view.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.folioview.model.FolioViewModel;
import com.evlaria.vector.free01.utils.BitmapUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link AssetView}.
 * It does not provide instances.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView>
    implements MembersInjector<AssetView>
{
  /**
   * Each field stays null until attach runs, so calling injectMembers before attach throws a
   * NullPointerException.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter()
  {
    // There is no provide key (null) and the binding is not a singleton, so this adapter can only
    // fill in the fields of a view that already exists.
    super(null, "members/com.evlaria.vector.free01.content.AssetView", false, AssetView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.evlaria.vector.free01.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", AssetView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Every binding goes into the members-injection set and none into the get set, because no
    // constructor arguments are needed.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  @Override
  public void injectMembers(AssetView object)
  {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
