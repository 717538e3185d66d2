/*
 * Action model grouping a list of actions under a sequence or parallel type. Being a
 * BaseOverlayAction itself, a group can nest inside another group or sit in an event binding.
 */
package com.evlaria.vector.free01.foliomodel;

import java.util.List;

/**
 * Model for overlay action group
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
	public static enum Type {
		SEQUENCE("sequence"),
		PARALLEL("parallel");
		private Type(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Matching is case-sensitive: only "sequence" or "parallel" succeed, so "Sequence" or null
		 * throws IllegalArgumentException.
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

			   throw new IllegalArgumentException("Unknown group type");
		}
	    
		private String _name;
	}

	public Type type;
	/**
	 * Starts null; the constructor sets only the type.
	 */
	public List<BaseOverlayAction> actions;
	public OverlayActionGroup(Type type) {
		super();
		this.type = type;
	}
}
