/*
 * Dagger static injection that fills the static DeviceUtils field of FolioViewUtils, which is
 * shared by every instance.
 */
package com.evlaria.vector.free01.folioview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<com.evlaria.vector.free01.utils.DeviceUtils> _deviceUtils;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // This must run before inject(), or _deviceUtils is still null when get() is called.
    _deviceUtils = (Binding<com.evlaria.vector.free01.utils.DeviceUtils>) linker.requestBinding("com.evlaria.vector.free01.utils.DeviceUtils", com.evlaria.vector.free01.folioview.controller.FolioViewUtils.class);
  }

  @Override
  public void inject() {
    // This writes a class-wide field, so every FolioViewUtils sees the same device helper.
    com.evlaria.vector.free01.folioview.controller.FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
