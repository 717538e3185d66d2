/*
 * Provides ConfigXmlParser to Dagger and fills in its injected members. Its only dependency is the
 * members binding of the superclass BaseXmlParser, which attach requests and getDependencies lists
 * as a members dependency, not a get dependency. get calls the no-argument constructor and then
 * injectMembers, which hands the whole object to that superclass binding, so inherited fields are
 * set before the parser is returned.
 */
package com.evlaria.vector.free01.configuration;

import com.evlaria.vector.free01.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private  Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.evlaria.vector.free01.configuration.ConfigXmlParser", "members/com.evlaria.vector.free01.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.evlaria.vector.free01.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(
        supertype);
    
  }

  @Override
  public ConfigXmlParser get() {
    
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    
    supertype.injectMembers(object);
    
  }
}
