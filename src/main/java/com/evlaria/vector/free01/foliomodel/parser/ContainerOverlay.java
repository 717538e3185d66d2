package com.evlaria.vector.free01.foliomodel.parser;

import com.evlaria.vector.free01.foliomodel.BindableOverlay;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
    /**
     * Controls what action is taken when the user stops scrolling.
     */
    enum LayoutPolicy
    {
        /**
         * Do not adjust scrolling location when user lifts finger from screen
         */
        NONE("none"),

        /** Container view snaps so that a child overlay is fully visible */
        SNAP("snap");

        private String _name;

        LayoutPolicy(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Only exact, case-sensitive "none" or "snap" match. Null or anything else throws.
         */
        public static LayoutPolicy fromString(CharSequence val) throws IllegalArgumentException
        {
            if (val != null)
            {
                for (LayoutPolicy item : values())
                {
                    if (item.toString().contentEquals(val))
                    {
                        return item;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    /**
     * Defaults are no snapping, scroll indicators shown, visible without a trigger, circular view
     * off, and a transition duration of 500.
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;

    public boolean showScrollIndicators = true;

    public boolean hiddenUntilTriggered = false;

    public boolean circularViewEnabled = false;
    
    public int stateTransitionDuration = 500;

    /**
     * Children are held per orientation. Both lists are final and start empty, so they are filled
     * in place.
     */
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
    
    /** Overlay names, mapped to a set of states */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
        
    public String defaultState;
    
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

    public ContainerOverlay(String internalId)
    {
    	super(internalId);
    }
}
