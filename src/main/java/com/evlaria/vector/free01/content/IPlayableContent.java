/*
 * Content that exposes its play delegate.
 */
package com.evlaria.vector.free01.content;

import com.evlaria.vector.free01.content.delegates.IPlayable;

public interface IPlayableContent
{
	public IPlayable getPlayDelegate();
}
