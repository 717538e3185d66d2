/*
 * Supplies MemoryManager instances to the Dagger object graph. Its signal factory is a constructor
 * argument, so getDependencies lists it among the bindings needed to provide the object, while the
 * device and thread utilities are field dependencies set by injectMembers. get builds the manager
 * with the resolved factory and then fills the two fields; attach must run first or every binding
 * here is null.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.signal.SignalFactory;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    super("com.evlaria.vector.free01.content.MemoryManager", "members/com.evlaria.vector.free01.content.MemoryManager", true, MemoryManager.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.evlaria.vector.free01.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed under getBindings because get needs it to call the constructor, not to fill a field.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override public MemoryManager get() {
    // The constructor already reads _deviceUtils through its own application-graph injection,
    // before this injectMembers call sets it again.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
