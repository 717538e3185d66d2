package com.evlaria.vector.free01.content.overlays.binding;

import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OverlayAction;

/**
 * Interface used for executing OverlayActions on an optional target. Used for
 * the OverlayBinding action mechanism.
 */
public interface IOverlayActionTarget {

	/**
	 * Passed with each action. Inside a group, the calling thread waits until the target calls
	 * done or cancel, and cancel stops the rest of the group.
	 */
	interface ExecutionDelegate {
		void done();
		void cancel();
	}

	void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType);
}
