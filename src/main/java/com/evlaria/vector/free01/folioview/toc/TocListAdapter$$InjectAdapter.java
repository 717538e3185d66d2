/*
 * Gives Dagger's object graph a way to fill TocListAdapter's one injected field. attach asks the
 * linker for the ThreadUtils binding, getDependencies reports it as a members-injection dependency
 * so the graph links it, and injectMembers copies the bound instance into the adapter's
 * package-private field. attach has to run before injectMembers, or the binding is still null.
 */
package com.evlaria.vector.free01.folioview.toc;

import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter>
{
   private Binding<ThreadUtils> _threadUtils;


   public TocListAdapter$$InjectAdapter()
   {
      super(null, "members/com.evlaria.vector.free01.folioview.toc.TocListAdapter", false, TocListAdapter.class);
   }


   @Override
   public void attach(Linker linker)
   {
      _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", TocListAdapter.class);
   }


   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      injectMembersBindings.add(_threadUtils);
   }


   @Override
   public void injectMembers(TocListAdapter object)
   {
      object._threadUtils = _threadUtils.get();
   }
}
