/*
 * Maps the lowercase names top, bottom and center to justification values and back through
 * toString.
 */
package com.evlaria.vector.free01.foliomodel;

public enum VerticalJustification
{
	TOP("top"), BOTTOM("bottom"), CENTER("center");

	private String _name;

	VerticalJustification(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public static VerticalJustification fromString(CharSequence val) throws IllegalArgumentException
	{
		if (val != null)
		{
			for (VerticalJustification item : values())
			{
				// contentEquals compares characters exactly, so case matters and any CharSequence
				// works; null or unmatched input reaches the exception.
				if (item.toString().contentEquals(val))
				{
					return item;
				}
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}
}
