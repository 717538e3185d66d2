/*
 * Dagger binding for ThreadUtils: get() calls the no-argument constructor, and the true flag
 * registers it as a singleton, matching the class's annotation.
 */
package com.evlaria.vector.free01.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
    implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.concurrent.ThreadUtils", "members/com.evlaria.vector.free01.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
