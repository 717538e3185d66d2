/*
 * Names the nine slots of a window around the in-view item: the centre, plus a near and a far slot
 * on each of four sides. Each slot carries a lifecycle state, a signed distance from the centre, a
 * rank among its peers and an enabled flag, and every constant is declared enabled.
 */
package com.evlaria.vector.free01.folioview.controller;

import com.evlaria.vector.free01.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {

    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),

    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),

    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    private final LifecycleState _initialState;
    /**
     * This field is mutable on a shared enum constant, so a setLifecycleState call is seen by
     * every user of that constant until reset restores the state given to the constructor.
     */
    private LifecycleState _state;

    /**
     * Signed step from the centre: right and down are positive, left and up are negative, near is
     * 1 and far is 2, so FAR_UP is -2.
     */
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow; // 0-3

    private final boolean _enabled;

    private WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(LifecycleState state) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void reset() {
        _state = _initialState;
    }
}
