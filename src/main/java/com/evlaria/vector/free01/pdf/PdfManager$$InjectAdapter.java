package com.evlaria.vector.free01.pdf;

import com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Singleton binding for PdfManager. Its only dependency is the field-injected BackgroundExecutor.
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
    // Registered as a members dependency because it is a field, not a constructor argument.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // The constructor runs first, and fields are injected only afterwards. Inside the PdfManager
    // constructor, _backgroundExecutor is therefore still null.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
