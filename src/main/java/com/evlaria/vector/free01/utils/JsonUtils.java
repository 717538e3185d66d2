/*
 * Singleton with only an injectable, empty no-argument constructor.
 */
package com.evlaria.vector.free01.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

    @Inject
    public JsonUtils() {}
}
