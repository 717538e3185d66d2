/*
 * Gives Dagger's object graph a way to fill TocListItemView's one injected field. attach requests
 * the BitmapFactory binding, getDependencies registers it for members injection, and injectMembers
 * assigns the resolved factory to the view's package-private field. Linking through attach must
 * come first, otherwise injectMembers would dereference a null binding.
 */
package com.evlaria.vector.free01.folioview.toc;

import com.evlaria.vector.free01.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView>
{
   private Binding<BitmapFactory> _bitmapFactory;


   public TocListItemView$$InjectAdapter()
   {
      super(null, "members/com.evlaria.vector.free01.folioview.toc.TocListItemView", false, TocListItemView.class);
   }


   @Override
   public void attach(Linker linker)
   {
      _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.evlaria.vector.free01.image.BitmapFactory", TocListItemView.class);
   }


   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      injectMembersBindings.add(_bitmapFactory);
   }


   @Override
   public void injectMembers(TocListItemView object)
   {
      object._bitmapFactory = _bitmapFactory.get();
   }
}
