/*
 * Gives device orientations the labels that toString returns for analytics, and reports whether an
 * orientation is flipped. OTHER has no label, so its toString returns null.
 */
package com.evlaria.vector.free01.analytics;

public enum AnalyticsOrientation
{
    PORTRAIT                ("Portrait"),
    PORTRAIT_FLIPPED        ("PortraitFlipped"),
    LANDSCAPE               ("Landscape"),
    LANDSCAPE_FLIPPED       ("LandscapeFlipped"),
    OTHER                   (null);


    String _orientation;

    AnalyticsOrientation(String orientation)
    {
        _orientation = orientation;
    }

    @Override
    public String toString()
    {
        return _orientation;
    }

    public boolean isFlipped()
    {
        return (this == PORTRAIT_FLIPPED) || (this == LANDSCAPE_FLIPPED);
    }

}
