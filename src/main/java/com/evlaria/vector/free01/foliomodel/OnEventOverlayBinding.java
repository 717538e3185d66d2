/*
 * Binding that pairs an event type with a target and an action. Because action is typed as
 * BaseOverlayAction, it can hold a single target action or a whole OverlayActionGroup.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Model for onEvent overlay binding
 */
public class OnEventOverlayBinding implements IOverlayActionContainer,
		IOverlayBinding {
	public static enum Type {
		CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");

		private Type(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Matching ignores case, so "Click" gives CLICK; null or an unknown name throws
		 * IllegalArgumentException.
		 */
		public static Type fromString(String name) {
			if (name != null) {
				for (Type val : Type.values()) {
					if (name.equalsIgnoreCase(val.toString())) {
						return val;
					}
				}
			}

			throw new IllegalArgumentException("Unknown event type value");
		}

		private String _name;
	}

	public Type type;
	public String target;
	public BaseOverlayAction action;

	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}
}
