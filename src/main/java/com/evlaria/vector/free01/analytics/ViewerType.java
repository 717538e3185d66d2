package com.evlaria.vector.free01.analytics;

/**
 * A development build or a distributed one. toString returns the analytics label.
 */
public enum ViewerType
{
    DEVELOPMENT             ("Development"),
    DISTRIBUTION            ("Distribution");


    String _viewerType;

    ViewerType(String viewerType)
    {
        _viewerType = viewerType;
    }

    @Override
    public String toString()
    {
        return _viewerType;
    }

}
