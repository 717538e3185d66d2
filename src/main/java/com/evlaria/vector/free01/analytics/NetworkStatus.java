/*
 * Whether the device was online when an analytics event was raised; OmnitureTracker holds back or
 * drops events marked OFFLINE.
 */
package com.evlaria.vector.free01.analytics;

/**
 * toString returns the analytics label.
 */
public enum NetworkStatus
{
    ONLINE                  ("Online"),
    OFFLINE                 ("Offline");


    String _networkStatus;

    NetworkStatus(String networkStatus)
    {
        _networkStatus = networkStatus;
    }

    @Override
    public String toString()
    {
        return _networkStatus;
    }

}
