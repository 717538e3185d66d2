/*
 * Content that accepts a scale and an unscaled viewport rectangle from its container, each of
 * which can be forced through.
 */
package com.evlaria.vector.free01.content;

import android.graphics.Rect;

public interface IScalableContent
{
	public void setScalingFactor(final float initialScale, final float currentScale, final Rect unscaledViewportRect, final boolean isForceSet);
	public void setViewportWhenScaled(final Rect unscaledViewportRect, final boolean isForceSet);
}
