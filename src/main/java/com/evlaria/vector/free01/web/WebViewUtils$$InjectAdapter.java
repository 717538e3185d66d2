package com.evlaria.vector.free01.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<WebViewUtils>} implementation. Note that this class
 * is not directly called by application code.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    super("com.evlaria.vector.free01.web.WebViewUtils", "members/com.evlaria.vector.free01.web.WebViewUtils", true, WebViewUtils.class);
  }

  /**
   * Return the requested {@code WebViewUtils}.
   */
  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }
}
