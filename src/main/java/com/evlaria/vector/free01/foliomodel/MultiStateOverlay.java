package com.evlaria.vector.free01.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for multi state overlay. It doesnt do anything by itself, just holds
 * state info etc.
 */
public class MultiStateOverlay extends BindableOverlay {
	/**
	 * Holder class for an overlay state.
	 */
	public static class State {
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		@Override
		public String toString() {
			return this.id;
		}

		/**
		 * Each state keeps a back-reference to its parent. Its child lists are final and created
		 * empty, so they are never null.
		 */
		public State(final String id, final MultiStateOverlay parent) {
			this.id = id;
			this.parent = parent;
			this.portraitChildren = new ArrayList<Overlay>();
			this.landscapeChildren = new ArrayList<Overlay>();
		}
	}

	public static enum SwipeBehavior {
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE
	};

	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	/**
	 * Transition duration to transition between states
	 */
	public int stateTransitionDuration = 500;
	/**
	 * Not checked to be one of the entries in states, and may be null.
	 */
	public State defaultState;

	/**
	 * maps from state id to state
	 */
	public final Map<String, State> states;

	public MultiStateOverlay(String id) {
		super(id);
		// LinkedHashMap keeps states in insertion order, so iteration follows the order in which
		// they were added.
		this.states = new LinkedHashMap<String, State>();
	}

}
