/*
 * Dagger singleton binding for ApplicationOpenHelper: get() builds it with the injected Context,
 * then injects its fields, first the UpgradeHelper field and then any members declared by the
 * OrmLiteSqliteOpenHelper superclass.
 */
package com.evlaria.vector.free01.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> context;
  private Binding<UpgradeHelper> _upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("com.evlaria.vector.free01.persistence.ApplicationOpenHelper", "members/com.evlaria.vector.free01.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    _upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.evlaria.vector.free01.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The members-only supertype binding is requested as a library binding that need not have
    // injections, so fields inherited from the ORM helper can be reached even if it declares none.
    supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a get dependency because it feeds the constructor; the other two are needed only
    // for field injection.
    getBindings.add(context);
    injectMembersBindings.add(_upgradeHelper);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ApplicationOpenHelper get() {
    // Construction happens before injection, so _upgradeHelper is still null while the constructor
    // runs and must not be used there.
    ApplicationOpenHelper result = new ApplicationOpenHelper(context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = _upgradeHelper.get();
    supertypeBinding.injectMembers(object);
  }
}
