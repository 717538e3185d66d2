package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.content.delegates.IContentLifecycle;

/**
 * Helper class to represent a load priority for content.
 */
public class LoadPriority implements Comparable<LoadPriority> {
	
	/**
	 * Enum order matters: compareTo treats a lower ordinal as higher priority when lifecycle state
	 * and sub priority tie, except TILE_BACKGROUND, which is handled separately.
	 */
	public enum ContentType {
		/**
		 * This should be used for any content which is also reacting to
		 * the user through touch events on the viewport
		 */
		OVERLAY_VIEWPORT,
		
		/**
		 * Content which also reacts to the user's touch events but is
		 * contained in a non-viewport overlay
		 */
		TILE_VIEWPORT,
		
		/**
		 * This should be used for overlays which aren't tied to a background
		 * like video, audio, and external analytics and for the foreground of
		 * in-article overlays which had animations and need to load in the appropriate order.
		 */
		OVERLAY,
		
		/**
		 * This should generally be used for tile foreground images like
		 * thumbnails
		 */
		TILE_FOREGROUND,
		
		/**
		 * This should generally be used for background images associated
		 * with overlays
		 */
		OVERLAY_BACKGROUND,
		
		/**
		 * This should generally be used for tile background images
		 */
		TILE_BACKGROUND;
	}
	
	private final IContentLifecycle.LifecycleState _lifecycleState;
	private final ContentType _contentType;
	private final int _subPriority;
	
	/**
	 * No null checks here; a null lifecycle state makes compareTo throw when the ordinals are
	 * read.
	 */
	public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	/**
	 * Compares this priority with another priority. Tile background images
	 * are always lowest priority. Otherwise first by lifecycle state,
	 * second by sub priority and finally by content type.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(LoadPriority another) {
		// Higher LifecycleState priority means first pass
		int result = -1;
	    
	    // A null argument yields -1, so this priority always compares below null.
	    if (another == null) {
	    	return result;
	    }
	    
	    /* Background images should have the lowest priority */
	    if (_contentType == ContentType.TILE_BACKGROUND) {
	    	// Two TILE_BACKGROUND priorities fall through to the normal comparison below; only a
	    	// mixed pair returns early.
	    	if (another._contentType != ContentType.TILE_BACKGROUND) {
	    		return result;
	    	}
	    }
	    else if (another._contentType == ContentType.TILE_BACKGROUND) {
	    	return 1;
	    }
	    
	    /* If the other lifecycle state has higher priority then we must have lower priority */
	    if (_lifecycleState.ordinal() <= another._lifecycleState.ordinal()) {
	    	/* If we have the higher lifecycle state then we have greater priority */
	    	if (another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
	    		// A lower lifecycle ordinal compares greater; a higher one leaves the -1 set
	    		// above.
	    		result = 1;
	    	}
	    	else {
	    		/* We have the same lifecycleState so compare the sub priorities. */
	    		int diff = _subPriority - another._subPriority;
	    		if (diff > 0) {
			    	// A larger sub priority compares greater; a smaller one keeps -1.
			    	result = 1;
			    }
	    		else if (diff < 0) {
				    // leave result the same
			    }
	    		else {
	    			/* Sub priorities are equal, so compare based on asset types */
	    			diff = another._contentType.ordinal() - _contentType.ordinal();
	    			// Reversed operands make the lower ordinal greater, e.g. OVERLAY_VIEWPORT (0)
	    			// against OVERLAY (2) gives 2. Zero only when all three fields match.
	    			result = diff;
	    		}
	    	}
	    }
	    
		return result;
	}

	public ContentType getContentType() {
		return _contentType;
	}

	public IContentLifecycle.LifecycleState getLifecycleState() {
		return _lifecycleState;
	}

	public int getSubPriority() {
		return _subPriority;
	}
	
	@Override
	public String toString() {
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
