/*
 * Layout direction values, each tied to the lowercase name that toString returns.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Enum describing type of layout (ie vertically, horizontally)
 */
public enum LayoutType {
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");
	
	private LayoutType(String name) {
		_name = name;
	}

    @Override
    public String toString() {
    	return _name;
    }

    /**
     * Unlike HorizontalJustification, matching ignores case: "Vertical" gives VERTICAL, while null
     * or an unknown name throws IllegalArgumentException.
     */
    public static LayoutType fromString(final String name) {	
    	if (name != null) {		    			
	    	for (LayoutType val : LayoutType.values()) {
	    		if (name.equalsIgnoreCase(val.toString())) {
	    			return val;
	    		}
	    	}
    	}

    	throw new IllegalArgumentException("Unknown layout");
    }

    private String _name;
}
