// Stand-in for the Amazon In-App Purchasing SDK's position in the purchase history (see PurchasingManager).
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
