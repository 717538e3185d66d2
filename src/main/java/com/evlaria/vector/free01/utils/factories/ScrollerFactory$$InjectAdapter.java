/*
 * Dagger binding for ScrollerFactory: get() returns a new instance from the no-argument
 * constructor, and the true flag registers the binding as a singleton.
 */
package com.evlaria.vector.free01.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
    implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.factories.ScrollerFactory", "members/com.evlaria.vector.free01.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
