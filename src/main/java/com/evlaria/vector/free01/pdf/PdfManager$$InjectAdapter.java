package com.evlaria.vector.free01.pdf;

import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Singleton binding for PdfManager. Its only dependency is the BackgroundExecutor constructor argument.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.evlaria.vector.free01.pdf.PdfManager", "members/com.evlaria.vector.free01.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as a get dependency because it is a constructor argument.
    getBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // The executor is passed to the constructor, which builds the task scheduler on it.
    return new PdfManager(_backgroundExecutor.get());
  }

  @Override
  public void injectMembers(PdfManager object) {
  }
}
