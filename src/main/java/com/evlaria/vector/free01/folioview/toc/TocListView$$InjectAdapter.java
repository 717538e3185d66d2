/*
 * Gives Dagger's object graph a way to fill TocListView's three injected fields: the folio view
 * model, the navigation controller and the folio view utilities. attach requests each binding by
 * its class-name key and names TocListView as the class that needs it. getDependencies registers
 * all three for members injection, so the graph links them before use. injectMembers then assigns
 * each resolved instance to the matching package-private field of the list view. It must run after
 * attach, because until then every binding field is null.
 */
package com.evlaria.vector.free01.folioview.toc;

import com.evlaria.vector.free01.folioview.controller.FolioViewUtils;
import com.evlaria.vector.free01.folioview.controller.NavigationController;
import com.evlaria.vector.free01.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView>
{
   private Binding<FolioViewModel> _viewModel;
   private Binding<NavigationController> _navController;
   private Binding<FolioViewUtils> _folioViewUtils;


   public TocListView$$InjectAdapter()
   {
      super(null, "members/com.evlaria.vector.free01.folioview.toc.TocListView", false, TocListView.class);
   }


   @Override
   public void attach(Linker linker)
   {
      // Each key is the fully qualified class name, and TocListView is passed as the class that
      // requires it.
      _viewModel = (Binding<FolioViewModel>)linker.requestBinding("com.evlaria.vector.free01.folioview.model.FolioViewModel", TocListView.class);
      _navController = (Binding<NavigationController>)linker.requestBinding("com.evlaria.vector.free01.folioview.controller.NavigationController", TocListView.class);
      _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", TocListView.class);
   }


   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      injectMembersBindings.add(_viewModel);
      injectMembersBindings.add(_navController);
      injectMembersBindings.add(_folioViewUtils);
   }


   @Override
   public void injectMembers(TocListView object)
   {
      // The fields are assigned one by one from the linked bindings, in the same order they were
      // requested.
      object._viewModel = _viewModel.get();
      object._navController = _navController.get();
      object._folioViewUtils = _folioViewUtils.get();
   }
}
