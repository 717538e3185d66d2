// Stand-in for the Amazon In-App Purchasing SDK's observer interface (see PurchasingManager): the
// callbacks the app handles.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onItemDataResponse(ItemDataResponse itemDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
