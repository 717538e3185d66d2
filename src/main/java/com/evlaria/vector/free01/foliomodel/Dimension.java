package com.evlaria.vector.free01.foliomodel;

import java.io.Serializable;

/**
 * A width and height in pixels. A dimension with a side of zero or less (such as the -1x-1 given
 * for an unreadable image) is null.
 */
public final class Dimension implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** @return true if either side is zero or less */
	public boolean isNull()
	{
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Dimension)
		{
			final Dimension otherDim = (Dimension)other;
			return width == otherDim.width && height == otherDim.height;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return 31 * width + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
