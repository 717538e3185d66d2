package com.evlaria.vector.free01.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the BitmapUtils class static fields and BitmapUtils applications.
 * <li>Delegating injections to the fields' and methods' injection adapters.
 * <li>Transitively gathering this binding's dependencies.
 * </ul>
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.evlaria.vector.free01.utils.BitmapUtils", "members/com.evlaria.vector.free01.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }

}
