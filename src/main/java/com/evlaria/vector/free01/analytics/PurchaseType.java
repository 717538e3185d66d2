package com.evlaria.vector.free01.analytics;

import com.evlaria.vector.free01.model.Folio;

/**
 * How a folio was obtained. toString returns the analytics label; the viewer notation is the
 * entitlement type the viewer stores on a folio ("free", "receipt", "subscription", ...).
 */
public enum PurchaseType
{
    FREE                    ("free",            "free"),
    SINGLE                  ("single",          "receipt"),
    SUBSCRIPTION            ("subscription",    "subscription"),
    INTEGRATOR              ("integrator",      "integrator"),
    PROMOTION               ("promotion",       "promotion");


    String _purchaseType;
    String _viewerNotation;

    PurchaseType(String purchaseType, String viewerNotation)
    {
        _purchaseType = purchaseType;
        _viewerNotation = viewerNotation;
    }

    @Override
    public String toString()
    {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation()
    {
        return _viewerNotation;
    }

    /**
     * The type whose viewer notation matches; null for null or an unknown notation.
     */
    public static PurchaseType getPurchaseType(String viewerNotation)
    {
        for (PurchaseType type : values())
        {
            if (type._viewerNotation.equals(viewerNotation))
            {
                return type;
            }
        }
        return null;
    }

    /**
     * The type whose analytics label matches, ignoring case; null for null, "" or an unknown label.
     */
    public static PurchaseType fromString(String analyticsLabel)
    {
        for (PurchaseType type : values())
        {
            if (type._purchaseType.equalsIgnoreCase(analyticsLabel))
            {
                return type;
            }
        }
        return null;
    }

    /**
     * FREE for a free folio; otherwise the folio's entitlement type. A paid folio with no known
     * entitlement type (none yet, or a receipt still UNSYNCED) was bought in the store: SINGLE.
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        if (folio.isFree())
        {
            return FREE;
        }
        PurchaseType type = getPurchaseType(folio.getEntitlementType());
        return type != null ? type : SINGLE;
    }

}
