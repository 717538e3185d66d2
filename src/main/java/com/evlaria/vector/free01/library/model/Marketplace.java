package com.evlaria.vector.free01.library.model;

/**
 * The purchasing markets our library supports
 */
public enum Marketplace {

	AMAZON,
	GOOGLE,
	SAMSUNG,
	/**
	 * NONE means no purchasing market, rather than a missing value.
	 */
	NONE

}
