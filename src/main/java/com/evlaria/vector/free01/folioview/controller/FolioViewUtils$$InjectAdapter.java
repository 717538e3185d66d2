/*
 * Dagger binding that builds FolioViewUtils through its no-argument constructor and hands out the
 * instance as a javax.inject Provider.
 */
package com.evlaria.vector.free01.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<com.evlaria.vector.free01.folioview.controller.FolioViewUtils> implements Provider<com.evlaria.vector.free01.folioview.controller.FolioViewUtils> {
  public FolioViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // class.
    super("com.evlaria.vector.free01.folioview.controller.FolioViewUtils", "members/com.evlaria.vector.free01.folioview.controller.FolioViewUtils", true, com.evlaria.vector.free01.folioview.controller.FolioViewUtils.class);
  }

  @Override
  public com.evlaria.vector.free01.folioview.controller.FolioViewUtils get() {
    // No dependencies are passed in here, because the static DeviceUtils field is filled
    // separately by the static injection.
    com.evlaria.vector.free01.folioview.controller.FolioViewUtils result = new com.evlaria.vector.free01.folioview.controller.FolioViewUtils();
    return result;
  }

}
