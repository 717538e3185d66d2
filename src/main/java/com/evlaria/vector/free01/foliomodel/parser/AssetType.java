package com.evlaria.vector.free01.foliomodel.parser;

/**
 * Types of assets
 *
 */
enum AssetType
{
	RASTER("raster"), 	
    PDF("pdf"),
    /**
     * HTML is spelled "web" in input, so "html" is not accepted by fromString.
     */
    HTML("web");

	private String _name;

	AssetType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * @param input String to parse
	 * @return Resolved type corresponding to the input string
	 * @throws IllegalArgumentException If input string is not one of the 
	 * expected types.
	 */
	static AssetType fromString(String input) throws IllegalArgumentException
	{
		for(AssetType item : values())
		{
			// Unlike the other fromString methods here, this match ignores case. Null input throws
			// NullPointerException, not IllegalArgumentException.
			if(input.equalsIgnoreCase(item.toString()))
			{
				return item;
			}
		}

		throw new IllegalArgumentException("Unknown asset type");
	}
}
