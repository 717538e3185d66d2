/*
 * Lets Dagger create NotificationHelper through its no-argument constructor. With no dependencies,
 * it overrides neither attach nor getDependencies, and get() itself builds a new helper.
 */
package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.NotificationHelper", "members/com.evlaria.vector.free01.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override public NotificationHelper get() {
    return new NotificationHelper();
  }
}
