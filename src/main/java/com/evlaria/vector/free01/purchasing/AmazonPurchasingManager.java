/*
 * Instance wrapper over the static Amazon PurchasingManager calls, handed to
 * AmazonPurchasingService through its constructor; each initiate call returns the request id that
 * the observer's later response carries.
 */
package com.evlaria.vector.free01.purchasing;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Set;

public class AmazonPurchasingManager
{
	// Maximum number of SKUs sent in a single item data request
	public static int ITEM_DATA_REQUEST_MAX_SKUS = 100;
	
	public void registerObserver(PurchasingObserver purchasingObserver)
	{
		PurchasingManager.registerObserver(purchasingObserver);
	}
	
	public String initiateItemDataRequest(Set<String> productIds)
	{
		return PurchasingManager.initiateItemDataRequest(productIds);
	}
	
	public String initiatePurchaseRequest(String productId)
	{
		return PurchasingManager.initiatePurchaseRequest(productId);
	}
	
	public String initiatePurchaseUpdatesRequest(Offset offset)
	{
		return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}
}
