package com.evlaria.vector.free01.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Internal network type
 */
public enum NetworkType {
    /**
     * Network type unknown.
     */
    UNKNOWN("unknown"),
    /**
     * Mobile (cellular data) network.
     */
    MOBILE("mobile"),
    /**
     * Wireless Local Area Network type.
     */
    WIFI("wifi");

    /**
     * This is the string toString returns, which is the value JavaScript sees.
     */
    String _jsName;

    NetworkType(String jsName) {
        _jsName = jsName;
    }

    /**
     * @return String value for the network, for use in javascript
     */
    public String toString() {
        // Because toString is overridden, valueOf(WIFI.toString()) fails: "wifi" is not "WIFI".
        // Use name() for the constant's identifier.
        return _jsName;
    }

    /**
     * Derive the network type from a {@link android.net.NetworkInfo} instance
     * @param info Network info instance to use when identifying network
     * @return Network type. Returns {@code UNKNOWN} if the network type cannot be determined
     */
    public static NetworkType getNetworkType(NetworkInfo info) {
        if(info == null) {
            //fast return - unknown network type if NetworkInfo is null
            return UNKNOWN;
        }
        // All mobile subtypes map to MOBILE and WiMAX counts as WIFI. Every other type, such as
        // Ethernet or Bluetooth, falls to UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return MOBILE; //networks grouped as a mobile data network
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return WIFI; //networks grouped as a wifi network
            default:
                return UNKNOWN; //all other network types are not yet identifiable
        }
    }
}
