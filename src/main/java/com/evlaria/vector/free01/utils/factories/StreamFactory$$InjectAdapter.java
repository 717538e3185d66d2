/*
 * Dagger binding for StreamFactory: get() creates an instance with the no-argument constructor and
 * is registered as a singleton through the true flag.
 */
package com.evlaria.vector.free01.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
    implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.factories.StreamFactory", "members/com.evlaria.vector.free01.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}
