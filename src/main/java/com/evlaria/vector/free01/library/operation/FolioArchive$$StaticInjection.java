/*
 * Fills the static persistence manager of FolioArchive, which its getDao uses to create the shared
 * DAO. The linker must call attach before inject, and inject must run before the first getDao
 * call.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.evlaria.vector.free01.persistence.PersistenceManager", FolioArchive.class);
    }

    @Override
    public void inject() {
        // Writes a class-wide field, so every FolioArchive shares this instance.
        FolioArchive._persistenceManager = _persistenceManager.get();
    }
}
