/*
 * Contract for displayable content: its lifecycle delegate, a memory estimate per lifecycle state,
 * its backing View and a layer-type setter returning a boolean.
 */
package com.evlaria.vector.free01.content;

import android.view.View;

import com.evlaria.vector.free01.content.delegates.IContentLifecycle;

public interface IContent
{
	public IContentLifecycle getLifecycleDelegate();
	
	public int getMemoryEstimate( final IContentLifecycle.LifecycleState lifecycleState );
	
	public View getView();
	
	public boolean setLayerType( final int layerType );
}
