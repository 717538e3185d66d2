package com.evlaria.vector.free01.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static Pattern _dimensionParsePattern = null;

	/**
	 * The width, in pixels, of the larger dimension.
	 * 
	 * This value will always be greater than or equal to
	 * {@link TargetDimension#narrowDimension}.
	 */
	public final int wideDimension;

	/**
	 * The width, in pixels, of the smaller dimension.
	 * 
	 * This value will always be less than (or equal to)
	 * {@link TargetDimension#wideDimension}.
	 */
	public final int narrowDimension;

	/**
	 * 
	 * @param wideDimension
	 *            Width of the larger dimension in pixels
	 * @param narrowDimension
	 *            Width of the smaller dimension in pixels
	 * @throws IllegalArgumentException
	 *             If either pixel width is negative
	 * @throws IllegalArgumentException
	 *             If the smaller dimension width is larger than the larger
	 *             dimension width
	 */
	public TargetDimension(int wideDimension, int narrowDimension)
	{
		// Rejects negative sides and a narrow side larger than the wide one, so every instance
		// keeps wide >= narrow >= 0. fromString swaps its two numbers before calling this.
		if (wideDimension < 0 || narrowDimension < 0 ||
				wideDimension < narrowDimension)
		{
			throw new IllegalArgumentException("Invalid target dimensions");
		}

		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof TargetDimension)
		{
			final TargetDimension otherDim = (TargetDimension)other;

			if (otherDim == this)
			{
				return true;
			}

			else
			{
				return (wideDimension == otherDim.wideDimension &&
						narrowDimension == otherDim.narrowDimension);
			}
		}

		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Both fields feed the hash, so equal objects hash equally. For example, 1024x768 hashes
		// to 1024*37+768 = 38656.
		return (wideDimension * 37) + narrowDimension;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString()
	{
		return String.format("%dx%d", wideDimension, narrowDimension);
	}

	/**
	 * Converts a string in the form '1234x567' to a new TargetDimension object
	 * 
	 * @param dimensionString
	 *            String from which to parse dimensions
	 * @return New TargetDimension object with specified dimensions
	 * @throws IllegalArgumentException
	 *             If dimensionString number and format isn't supported
	 * @throws IllegalArgumentException
	 *             If pixel sizes are too large to fit into an int
	 */
	public static TargetDimension fromString(String dimensionString)
	{
		final TargetDimension result;

		// The pattern is compiled on the first call and reused on later calls.
		if (_dimensionParsePattern == null)
		{
			_dimensionParsePattern = Pattern.compile("x");
		}

		// Null or empty input gives a 0x0 dimension instead of an exception.
		if (dimensionString == null || dimensionString.isEmpty())
		{
			result = new TargetDimension(0, 0);
		}

		else
		{
			// String.split drops trailing empty strings, so "1024x" yields one element and fails
			// the count check.
			final String[] digits = _dimensionParsePattern.split(dimensionString);

			if (digits.length != 2)
			{
				throw new IllegalArgumentException(
						"Parameter needs to include exactly two numbers " + "separated by an 'x'");
			}

			// parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for
			// text that is not a number or is out of int range. A leading minus parses, and the
			// constructor then rejects it.
			int width = Integer.parseInt(digits[0]);
			int height = Integer.parseInt(digits[1]);

			// Order in the string does not matter. "768x1024" and "1024x768" both give wide 1024
			// and narrow 768.
			if (width < height)
			{
				final int temp = width;
				width = height;
				height = temp;
			}

			result = new TargetDimension(width, height);
		}

		return result;
	}
}
