/*
 * Orientation-support values whose text names differ from the constants ("never", "always",
 * "landscape", "portrait"). Provides a case-insensitive parser and a method that intersects two
 * supports.
 */
package com.evlaria.vector.free01.foliomodel;

public enum SupportedOrientations {
	NONE("never"),
	BOTH("always"),
	LANDSCAPE_ONLY("landscape"),
	PORTRAIT_ONLY("portrait");
	
	private SupportedOrientations(String name) {
		this._name = name;
	}

	@Override
    public String toString() {
    	return _name;
    }

	/**
	 * Matches the text name ignoring case, so "Always" gives BOTH; the constant name "BOTH" or
	 * null throws IllegalArgumentException.
	 */
	public static SupportedOrientations fromString(String name) 
	{
		if (name != null) {		    			
	    	for (SupportedOrientations val : SupportedOrientations.values()) {
	    		if (name.equalsIgnoreCase(val.toString())) {
	    			return val;
	    		}
	    	}
    	}

    	throw new IllegalArgumentException("Unknown orientation");
    }
	
	/**
	 * Returns what both arguments allow. Null or NONE on either side gives NONE, BOTH yields the
	 * other argument, and equal values yield that value. LANDSCAPE_ONLY with PORTRAIT_ONLY matches
	 * no branch and stays NONE.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations o1, 
			SupportedOrientations o2) 
	{
        SupportedOrientations ret = NONE;
        
        if ((o1 != null) && 
            (o1 != NONE) &&
            (o2 != null) &&
            (o2 != NONE)) 
        {
            if (o1 == BOTH) 
            {
                ret = o2;
            } 
            else if (o2 == BOTH) 
            {
                ret = o1;
            } 
            else if (o1 == o2) 
            {
                ret = o1;
            }
        }
        
        return ret;
    }

	private String _name;
}
