/*
 * Declares what a view needs to take part in overlay bindings. It exposes two signals, one for
 * property changes and one for events, and each payload carries the view that raised it. It also
 * has a hook that applies a MatchOverlayBinding, and paired calls that register or unregister its
 * children with an OverlayBindingActionService.
 */
package com.evlaria.vector.free01.content.overlays.binding;

import com.evlaria.vector.free01.content.overlays.IOverlayView;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.signal.Signal;

/**
 * Interface that defines the relation of a generic view with a
 * OverlayBindingActionService. Includes lifecycle events, property change
 * notifications and children handling.
 */
public interface IBindableOverlayView extends IOverlayView {
	
	/**
	 * Payload of the property change signal, with public mutable fields that the emitting side
	 * fills in.
	 */
	public static final class PropertyChange {
		public String name;
		public String value;
		public IBindableOverlayView view;
	}
	public static final class Event {
		public OnEventOverlayBinding.Type type;
		public IBindableOverlayView view;
	}

	public Signal<PropertyChange> getPropertyChangeSignal();
	public Signal<Event> getEventSignal();
	
	public void handleMatch(MatchOverlayBinding match, boolean first);

	public void unregisterChildrenForBinding(final OverlayBindingActionService overlayBindingActionService);
	public void registerChildrenForBinding(final OverlayBindingActionService overlayBindingActionService);
}
