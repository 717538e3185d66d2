/*
 * Provides DirectEntitlementParser instances to a Dagger 1 object graph. The linker calls attach
 * to look up the members binding of BaseXmlParser, and getDependencies lists that binding for
 * members injection. get then calls the no-argument constructor and injects the inherited fields
 * through that binding. attach must run before get or injectMembers, because supertype stays null
 * until then.
 */
package com.evlaria.vector.free01.entitlement;

import com.evlaria.vector.free01.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DirectEntitlementParser}'s injected members.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("com.evlaria.vector.free01.entitlement.DirectEntitlementParser", "members/com.evlaria.vector.free01.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.evlaria.vector.free01.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // Only the superclass's members are injected, since DirectEntitlementParser declares no
    // injected fields of its own.
    supertype.injectMembers(object);
  }

}
