package com.evlaria.vector.free01.analytics;

/**
 * How an overlay came to start. toString returns the analytics label.
 */
public enum EngagementType
{
    USER_INITIATED          ("User Initiated"),
    AUTO_STARTED            ("Auto Started");


    String _engagementType;

    EngagementType(String engagementType)
    {
        _engagementType = engagementType;
    }

    @Override
    public String toString()
    {
        return _engagementType;
    }

}
