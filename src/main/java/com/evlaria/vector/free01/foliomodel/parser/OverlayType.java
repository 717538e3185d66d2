/*
 * Maps each overlay type name used in folio data to an enum constant and back through toString.
 */
package com.evlaria.vector.free01.foliomodel.parser;

public enum OverlayType
{	
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),			
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	/**
	 * Names are matched exactly, so this one needs its inner space, and IMAGE_SEQUENCE needs the
	 * digits 360.
	 */
	SCROLLABLE_FRAME("scrollable frame"),	
	SLIDESHOW("slideshow"),		
	VIDEO("video"),
	WEBVIEW("webview");
	
	private String _name;

	OverlayType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}
	
	public static OverlayType fromString(String val) throws IllegalArgumentException
    {
        if (val != null)
        {
            for (OverlayType item : values())
            {
                // Matching uses equals, so case and spacing must be exact; null or unknown names
                // throw.
                if (val.equals(item.toString()))
                {
                    return item;
                }
            }
        }

        throw new IllegalArgumentException("Unknown overlay type");
    }
}
