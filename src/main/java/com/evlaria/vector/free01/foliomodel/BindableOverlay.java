package com.evlaria.vector.free01.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for overlays which are "active" as opposed to "static" elements eg
 * images or text, i.e. any of their properties can change in response to an
 * event. Holds a list of overlay bindings.
 */
public abstract class BindableOverlay extends Overlay {
	/**
	 * Final and created empty, so it is never null. Bindings are added to it, never replaced.
	 */
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	public BindableOverlay(final String identifier) {
		super(identifier);
	}
}
