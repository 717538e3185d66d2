/*
 * Dagger binding for ViewFactory: get() builds a new instance with the no-argument constructor,
 * registered as a singleton.
 */
package com.evlaria.vector.free01.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
    implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.factories.ViewFactory", "members/com.evlaria.vector.free01.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}
