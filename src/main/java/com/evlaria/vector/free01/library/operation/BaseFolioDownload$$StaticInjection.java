/*
 * Sets BaseFolioDownload's static PersistenceManager, which all instances share: attach requests
 * the binding by the type's fully qualified name, and inject, which must follow attach, copies the
 * bound value into the class field.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injector for BaseFolioDownload.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
   private Binding<PersistenceManager> _persistenceManager;

   /** {@inheritDoc} */
   public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
            "com.evlaria.vector.free01.persistence.PersistenceManager", 
            BaseFolioDownload.class);
   }

   /** {@inheritDoc} */
   public void inject() {
      BaseFolioDownload._persistenceManager = _persistenceManager.get();
   }
}
