/*
 * Tracks which WindowLocation slots are enabled for one window, as one flag per enum ordinal, plus
 * a centre slot used by the slice methods. A window starts fully disabled. Callers then fill it
 * from the enum defaults or copy it from another window, and a copy can keep only the right or
 * left side, which also picks a centre. The consume methods narrow the set to a vertical column or
 * to one side slot. The unconsume methods drop slots whose position falls outside a range and
 * report the span of positions still covered. A centre must be set before any slice call, because
 * switching on a null centre throws NullPointerException.
 */
package com.evlaria.vector.free01.folioview.controller;

public class WindowSize {

    /**
     * Indexed by WindowLocation ordinal, so its length and order follow the enum declaration; true
     * marks an enabled slot.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    /**
     * Null until it is set or picked by a side copy; the slice methods switch on it and fail when
     * it is null.
     */
    private WindowLocation _centerLocation;

    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation centerLocation) {
        _centerLocation = centerLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    /**
     * Every constant is declared with enabled true, so this turns on all nine slots.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation() {
        boolean result = false;
        for (boolean location : _locations) {
            if (location) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()]);
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()]);
    }

    /**
     * Copies only the flags, not the centre, so the centre keeps whatever value this window
     * already had.
     */
    public void copyEnabledWindowLocations(WindowSize other) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = other.get(location);
        }
    }

    /**
     * Keeps only the right-side flags from other and clears every other slot here, IN_VIEW
     * included. The centre becomes the first enabled right slot in enum order, so NEAR_RIGHT wins
     * over FAR_RIGHT. If neither is enabled, the centre stays null and any later slice call fails.
     */
    public void copyEnabledRightWindowLocations(WindowSize other) {
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT: {
                    boolean isEnabled = other.get(location);
                    if (isEnabled && (_centerLocation == null)) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = isEnabled;
                    break;
                }
                case NEAR_DOWN:
                case NEAR_LEFT:
                case NEAR_UP:
                case FAR_DOWN:
                case FAR_LEFT:
                case FAR_UP:
                case IN_VIEW: {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    /**
     * Left-side mirror of copyEnabledRightWindowLocations: NEAR_LEFT is preferred over FAR_LEFT as
     * the centre, and the centre stays null when neither is enabled.
     */
    public void copyEnabledLeftWindowLocations(WindowSize other) {
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT: {
                    boolean isEnabled = other.get(location);
                    if (isEnabled && (_centerLocation == null)) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = isEnabled;
                    break;
                }
                case NEAR_DOWN:
                case NEAR_RIGHT:
                case NEAR_UP:
                case FAR_DOWN:
                case FAR_RIGHT:
                case FAR_UP:
                case IN_VIEW: {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    /**
     * Works on this window's own flags. With a side centre, only that slot keeps its current flag.
     * With an IN_VIEW centre, the whole column is switched on whatever its earlier flags were, and
     * the four side slots are switched off. Any other centre, such as NEAR_DOWN, throws.
     */
    public void consumeVerticalSlice() {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                // only consume the center window
                int centerIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i != centerIndex) {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW: {
                // enable all windows except the left and right ones
                for (int i = 0; i < _locations.length; i++) {
                    // Indexing values() by i works because _locations follows the enum's ordinal
                    // order.
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = true;
                            break;
                        case NEAR_LEFT:
                        case NEAR_RIGHT:
                        case FAR_LEFT:
                        case FAR_RIGHT:
                            _locations[i] = false;
                            break;
                    }
                }
                break;
            }
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * outRange receives the lowest and highest positions still covered, so it needs at least two
     * elements. With a side centre, the range collapses to focusedPosition if the centre slot is
     * still enabled, or to -1,-1 if it is not, and every other slot is cleared.
     */
    public void unconsumeAroundVerticalSlice(int[] outRange, int focusedPosition, int minPosition,
            int maxPosition) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                // only unconsume the center window
                int centerIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i == centerIndex) {
                        if (_locations[i]) {
                            // readjust the range
                            outRange[0] = focusedPosition;
                            outRange[1] = focusedPosition;
                        } else {
                            // invalidate the range
                            outRange[0] = -1;
                            outRange[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW: {
                // unconsume (keep enabled) the up and down neighbours of center window that are within range
                outRange[0] = focusedPosition;
                outRange[1] = focusedPosition;
                for (int i = 0; i < _locations.length; i++) {
                    // if already consumed skip
                    if (_locations[i] == false) {
                        continue;
                    }
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP: {
                            // Example with focusedPosition 5, minPosition 4 and maxPosition 10:
                            // NEAR_DOWN maps to 6, NEAR_UP to 4 and FAR_DOWN to 7, and all three
                            // stay; FAR_UP maps to 3 and is dropped, so the range ends as 4 to 7.
                            int unconsumePosition = focusedPosition + location.getDistanceFromInView();
                            _locations[i] = _locations[i]
                                    && (unconsumePosition >= minPosition && unconsumePosition <= maxPosition);
                            if (_locations[i]) {
                                if (unconsumePosition < outRange[0]) {
                                    outRange[0] = unconsumePosition;
                                } else if (unconsumePosition > outRange[1]) {
                                    outRange[1] = unconsumePosition;
                                }
                            }
                            break;
                        }
                        case NEAR_LEFT:
                        case NEAR_RIGHT:
                        case FAR_LEFT:
                        case FAR_RIGHT:
                            _locations[i] = false;
                            break;
                    }
                }
                break;
            }
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Unlike the vertical variant, side centres and IN_VIEW are handled alike: positions are
     * measured relative to the centre, and the up and down slots are cleared.
     */
    public void unconsumeAroundHorizontalSlice(int[] outRange, int focusedPosition, int minPosition,
            int maxPosition) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW: {
                // unconsume (keep enabled) the left and right windows within range, relative to the center window
                outRange[0] = focusedPosition;
                outRange[1] = focusedPosition;
                for (int i = 0; i < _locations.length; i++) {
                    // if already consumed skip
                    if (_locations[i] == false) {
                        continue;
                    }
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case NEAR_RIGHT:
                        case NEAR_LEFT:
                        case FAR_RIGHT:
                        case FAR_LEFT:
                        case IN_VIEW: {
                            // Subtracting the centre's distance re-bases each offset on the
                            // centre. With centre NEAR_RIGHT (1) and focusedPosition 8, FAR_RIGHT
                            // maps to 9, IN_VIEW to 7 and FAR_LEFT to 5, and each is then checked
                            // against minPosition and maxPosition.
                            int unconsumePosition = focusedPosition + location.getDistanceFromInView()
                                    - _centerLocation.getDistanceFromInView();
                            _locations[i] = _locations[i]
                                    && (unconsumePosition >= minPosition && unconsumePosition <= maxPosition);
                            if (_locations[i]) {
                                if (unconsumePosition < outRange[0]) {
                                    outRange[0] = unconsumePosition;
                                } else if (unconsumePosition > outRange[1]) {
                                    outRange[1] = unconsumePosition;
                                }
                            }
                            break;
                        }
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = false;
                            break;
                    }
                }
                break;
            }
            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Clears here every slot that is enabled in other and leaves the rest as they are, so the
     * result is this set minus other's set; the centre is not changed.
     */
    public void disableFrom(WindowSize other) {
        for (WindowLocation location : WindowLocation.values()) {
            if (other.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }

}
