/*
 * Container event model pairing a swipe type with the handler that reacts to it and a
 * reverse-direction flag. Each nested enum maps its constants to camel-case names that toString
 * returns and fromString parses.
 */
package com.evlaria.vector.free01.foliomodel;

/**
 * Container event model
 */
public class OverlayEvent {
	public static enum Type {
		VERTICAL_SWIPE("verticalSwipe"),
		HORIZONTAL_SWIPE("horizontalSwipe");
		private Type(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Case-sensitive lookup: "verticalSwipe" gives VERTICAL_SWIPE, while "verticalswipe" or
		 * null throws IllegalArgumentException.
		 */
		public static Type fromString(final String name) {
			   if (name != null)
			   {							
				   for (Type val : Type.values()) {
					    if (name.equals(val.toString())){
					    	return val;
				     }
			     }
			   }

			   throw new IllegalArgumentException("Unknown container event type");
		}
	    
		private String _name;
	}

	public enum Handler {
		SCROLL("scroll"),
		CHANGE_STATE("changeState");
		private Handler(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Same case-sensitive lookup as Type: "changeState" gives CHANGE_STATE; any other
		 * spelling, or null, throws IllegalArgumentException.
		 */
		public static Handler fromString(final String name) {
			   if (name != null)
			   {							
				   for (Handler val : Handler.values()) {
					    if (name.equals(val.toString())){
					    	return val;
				     }
			     }
			   }

			   throw new IllegalArgumentException("Unknown container event handler");
		}
	    
		private String _name;
	}
	
	/**
	 * Type of the event
	 */
	public Type type;

	/**
	 * Handler of the event
	 */
	public Handler handler;

	/**
	 * Whether the event direction is reversed
	 */
	public boolean reverseDirection = false;

}
