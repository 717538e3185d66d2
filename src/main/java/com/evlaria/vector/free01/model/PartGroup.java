package com.evlaria.vector.free01.model;

/**
 * An interface for any folio objects that can contain multiple contents (e.g. a
 * section, but not an article).
 *
 */
public interface PartGroup extends Content {
}
