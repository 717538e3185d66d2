/*
 * Enumerates gesture targets: WEBVIEW, CENTRAL or UNKNOWN.
 */
package com.evlaria.vector.free01.webview;

public enum GestureTarget
{
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
