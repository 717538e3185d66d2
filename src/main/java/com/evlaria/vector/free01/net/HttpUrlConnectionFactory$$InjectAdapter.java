/*
 * Dagger binding that supplies HttpUrlConnectionFactory by calling its no-argument constructor;
 * the true flag passed to Binding marks it singleton, and with no dependencies there is nothing to
 * attach or inject.
 */
package com.evlaria.vector.free01.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    super("com.evlaria.vector.free01.net.HttpUrlConnectionFactory", "members/com.evlaria.vector.free01.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
