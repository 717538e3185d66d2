/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory by calling its no-argument
 * constructor.
 */
package com.evlaria.vector.free01.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing {@link com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // Registers the provider and members keys for the factory class; the true flag marks the
    // binding as singleton, matching the class's @Singleton annotation.
    super("com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory", "members/com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    return new ContentLifecycleDelegateFactory();
  }
}
