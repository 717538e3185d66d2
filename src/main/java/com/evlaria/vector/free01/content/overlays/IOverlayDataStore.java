package com.evlaria.vector.free01.content.overlays;

import com.evlaria.vector.free01.foliomodel.Overlay;

/**
 * Stores and retrieves arbitrary data for each {@link Overlay}.
 */
public interface IOverlayDataStore
{
	/**
	 * Values are untyped, so callers cast back to whatever they stored.
	 */
	Object retrieveDataForOverlay(Overlay overlay);

	void storeDataForOverlay(Overlay overlay, Object value);
}
