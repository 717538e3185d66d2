/*
 * Labels the store an app came from for analytics, deriving it either from an installer package
 * name or from the library's Marketplace value. Both lookups fall back to NONE, and the installer
 * lookup also has an OTHER_STORE case for unknown but present installers.
 */
package com.evlaria.vector.free01.analytics;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
    AMAZON_STORE        ("amazonStore"),
    ANDROID_STORE       ("androidStore"),
    SAMSUNG_STORE       ("samsungStore"),
    OTHER_STORE         ("otherStore"),
    NONE                ("");

    String _marketPlace;

    AnalyticsMarketPlace(String marketPlace)
    {
        _marketPlace = marketPlace;
    }

    @Override
    public String toString()
    {
        return _marketPlace;
    }

    /**
     * Tests prefixes in order, so any package starting with one of the listed store ids matches
     * that store. A null or empty name gives NONE, and any other name gives OTHER_STORE.
     */
    public static AnalyticsMarketPlace getDistributionChannel (String installerPackage)
    {
        AnalyticsMarketPlace retval;
        if (Strings.isNullOrEmpty(installerPackage))
        {
            retval = NONE;
        }
        else if (installerPackage.startsWith("com.android.vending"))
        {
            retval = AnalyticsMarketPlace.ANDROID_STORE;
        }
        else if (installerPackage.startsWith("com.amazon.venezia"))
        {
            retval = AnalyticsMarketPlace.AMAZON_STORE;
        }
        else if (installerPackage.startsWith("com.sec.android.app.samsungapps"))
        {
            retval = AnalyticsMarketPlace.SAMSUNG_STORE;
        }
        else
        {
            retval = AnalyticsMarketPlace.OTHER_STORE;
        }
        return retval;
    }

    /**
     * Compares with ==, so a null or unlisted marketplace returns NONE instead of throwing.
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace)
    {
        if (marketplace == Marketplace.GOOGLE)
        {
            return ANDROID_STORE;
        }
        else if (marketplace == Marketplace.AMAZON)
        {
            return AMAZON_STORE;
        }
        else if (marketplace == Marketplace.SAMSUNG)
        {
            return SAMSUNG_STORE;
        }
        else
            return NONE;
    }
}
