package com.evlaria.vector.free01.foliomodel;

import android.graphics.Rect;

/**
 * Base class for all overlays. Holds identifier of the overlay as well as
 * portrait and landscape bounds.
 */

public abstract class Overlay {
	public String id ;
	
	public String contentDescriptionForAutomation;
	
	public Rect portraitBounds;	

	public Rect landscapeBounds;	

	/**
	 * The identifier is stored unchecked. Bounds for each orientation start null until set.
	 */
	protected Overlay(final String identifier) {
		this.id = identifier;
	}
}
