/*
 * Declares no methods, so it acts only as a type marker.
 */
package com.evlaria.vector.free01.persistence;

public interface Persistable {
}
