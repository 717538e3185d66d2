/*
 * Provides EntitlementXmlParser instances to a Dagger 1 object graph. attach looks up the members
 * binding of BaseXmlParser, and getDependencies lists it for members injection. get calls the
 * no-argument constructor, then injects the inherited fields through that binding. attach must run
 * first, since supertype is null until it does.
 */
package com.evlaria.vector.free01.entitlement;

import com.evlaria.vector.free01.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EntitlementXmlParser}'s injected members.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
    implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    super("com.evlaria.vector.free01.entitlement.EntitlementXmlParser", "members/com.evlaria.vector.free01.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.evlaria.vector.free01.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementXmlParser object) {
    // Only the superclass's members are injected, as the parser declares no injected fields.
    supertype.injectMembers(object);
  }

}
