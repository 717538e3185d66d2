// Stand-in for the Amazon In-App Purchasing SDK's base observer (see PurchasingManager): every callback
// does nothing unless overridden.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
