/*
 * Injectable singleton that builds a new OverScroller for a given Context on each call.
 */
package com.evlaria.vector.free01.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {	
	@Inject
	public ScrollerFactory() {
	}
	
	public OverScroller createOverScroller(Context context) {
		return new OverScroller(context);
	}
}
