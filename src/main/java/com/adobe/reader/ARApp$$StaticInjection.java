package com.adobe.reader;

import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.StaticInjection} for com.adobe.reader.ARApp.  This is purely an
 * implementation detail of the {@code dagger.ObjectGraph} and should not
 * be referenced in your code.
 *
 */
public final class ARApp$$StaticInjection extends StaticInjection {
      private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  /**
   * Call attach before inject, since inject reads these bindings. Each key is the fully qualified
   * class name.
   */
  @Override public void attach(Linker linker) {
      _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", ARApp.class);
      _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.evlaria.vector.free01.image.BitmapPool", ARApp.class);
  }

  /**
   * Fills the ARApp statics that init and getDeviceScreenDimension read, so it must run first.
   */
  @Override public void inject() {
      ARApp._deviceUtils = _deviceUtils.get();
      ARApp._bitmapPool = _bitmapPool.get();
  }
}
