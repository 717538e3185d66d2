/*
 * Writes BitmapFactory's static DeviceUtils field: attach resolves the binding by class-name key,
 * then inject stores its value, so attach must run first.
 */
package com.evlaria.vector.free01.image;

import com.evlaria.vector.free01.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
