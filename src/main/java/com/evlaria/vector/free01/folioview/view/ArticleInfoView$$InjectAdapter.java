package com.evlaria.vector.free01.folioview.view;

import com.evlaria.vector.free01.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A Binding representing an object's members injection. This binding
 * injects the declared members of a type rather than creating a new
 * instance of it.
 * <p>
 * This class is an internal implementation detail for dagger's code
 * generation feature. It shouldn't be referenced by handwritten code.
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  private Binding<ScheduledExecutorService> _executor;
  private Binding<AlertUtils> _alertUtils;

  /** Creates a new injection adapter. */
  public ArticleInfoView$$InjectAdapter() {
    // The key has the "members/" prefix, and no provider key is given. This binding only fills
    // fields on an existing view and is not a singleton.
    super(null, "members/com.evlaria.vector.free01.folioview.view.ArticleInfoView", NOT_SINGLETON, ArticleInfoView.class);
  }

  /**
   * Binds all the types that are dependencies of {@code T}.
   *
   * @param linker source of dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The keys are the fully qualified type names of the @Inject fields. Changing a field's type
    // needs a matching key here.
    _executor = (Binding<ScheduledExecutorService>)linker.requestBinding(
        "java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding(
        "com.evlaria.vector.free01.utils.AlertUtils", ArticleInfoView.class);
  }

  /**
   * Injects the member fields annotated with {@code @Inject} declared on {@code T}.
   *
   * @param object instance of {@code T} on which to inject members.
   */
  @Override
  public void injectMembers(ArticleInfoView object) {
    // The fields are assigned directly. They must stay non-private in this package for this to
    // compile.
    object._executor = _executor.get();
    object._alertUtils = _alertUtils.get();
  }

  /**
   * Collects the bindings for all the dependencies of type {@code T}.
   *
   * @param injectMembers collection for provision dependencies; unused here.
   * @param injectedBindings collection to which this class adds
   *     the bindings it received in its {@code attach} method.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembers, Set<Binding<?>> injectedBindings) {
    // Both bindings are reported, so the graph can check that they are provided.
    injectedBindings.add(_executor);
    injectedBindings.add(_alertUtils);
  }
}
