package com.evlaria.vector.free01.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioViewGestureDetector>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link FolioViewGestureDetector#FolioViewGestureDetector(android.content.Context,
 *     com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener)}.</li>
 * </ul>
 * @see com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  /**
   * Both fields are null until attach() runs, and get() dereferences them.
   */
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The boolean marks the binding as a singleton, matching @Singleton on the class.
    super("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", "members/com.evlaria.vector.free01.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  /**
   * Used internally by the linker to configure a binding.
   *
   * Implementation uses this opportunity to look up dependencies.
   *
   * @param linker used to look up and reference other bindings.
   */
  @Override
  public void attach(Linker linker) {
    // These keys are fully qualified type names and must match the keys the other bindings were
    // registered under, or linking fails.
    context = (Binding<Context>)linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>)linker.requestBinding("com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  /**
   * Used internally to create the list of dependencies.
   *
   * @param getBindings list of bindings dependencies should be added to.
   * @param injectMembersBindings list of member injection bindings; unused here.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed so the linker resolves them before get() is called.
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * Implementation of Dagger's {@link Provider#get()} method.  Dagger will create
   * an instance of {@link FolioViewGestureDetector} by calling the constructor
   * annotated with {@code @Inject} with the following dependency list:
   * <ul>
   * <li>{@code android.content.Context}</li>
   * <li>{@code com.evlaria.vector.free01.folioview.gesture.FolioViewGestureListener}</li>
   * </ul>
   *
   * @return A fully-injected instance of {@link FolioViewGestureDetector}.
   */
  @Override
  public FolioViewGestureDetector get() {
    // Arguments follow the constructor's order, and a null listener throws
    // IllegalArgumentException from the constructor.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
}
