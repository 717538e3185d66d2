/*
 * Dagger binding for BackgroundExecutor: get() builds a new instance with the no-argument
 * constructor, and the true flag marks the binding as a singleton, as the class's @Singleton does.
 */
package com.evlaria.vector.free01.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
    implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", "members/com.evlaria.vector.free01.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
