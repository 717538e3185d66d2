/*
 * Empty class with no fields and no methods.
 */
package com.evlaria.vector.free01.utils;

public class ModificationKey {
}
