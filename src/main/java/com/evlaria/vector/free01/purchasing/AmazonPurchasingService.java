/*
 * Turns the Amazon SDK's callback-based purchasing into blocking calls. Each public method takes
 * its own lock, starts a request, stores the returned request id and waits on that lock. The
 * registered observer routes each response to a handler that checks the id, fills the shared
 * result field and calls notifyAll, waking the caller. getProducts and getReceipts wait up to five
 * seconds per wait and then return whatever has been collected. purchase waits without a limit,
 * and the _purchasing flag lets only one purchase run at a time.
 */
package com.evlaria.vector.free01.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper around the Amazon Purchasing SDK that blocks until the asynchronous responses arrive.
 */
public class AmazonPurchasingService extends PurchasingService
{
	private AmazonPurchasingManager _purchasingManager;
	private PurchasingObserver _purchasingObserver = null;
	
	// getProducts member variables
	private Object _getProductsLock = new Object();
	private String _getProductsRequestId;
	private List<Product> _productList = null;
	
	// purchase member variables
	private Object _purchaseLock = new Object();
	private String _purchaseRequestId;
	private PurchaseResponse _purchaseResponse = null;
	private AtomicBoolean _purchasing = new AtomicBoolean(false); 
    
	// getReceipts member variables
	private Object _getReceiptsLock = new Object();
	private String _getReceiptsRequestId;
	private List<Receipt> _receiptList = null;
    
	public AmazonPurchasingService(AmazonPurchasingManager purchasingManager)
	{
		// The observer is registered at construction, before any request can be started, so
		// responses are delivered to this instance's handlers.
		_purchasingObserver = new PurchasingObserver(MainApplication.getAppContext());
		
		_purchasingManager = purchasingManager;
		_purchasingManager.registerObserver(_purchasingObserver);
	}
	
	/**
	 * Private class for intercepting Amazon API callbacks.
	 */
    private class PurchasingObserver extends BasePurchasingObserver
    {
            public PurchasingObserver(Context appContext)
            {
                    super(appContext);
            }

            @Override
            public void onItemDataResponse(ItemDataResponse ider)
            {
            	DpsLog.d(DpsLogCategory.PURCHASING, "onItemDataResponse");
            	handleItemDataResponse(ider);
            }

            @Override
            public void onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse)
            {
            	DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseResponse");
            	handlePurchaseResponse(purchaseResponse);
            }
    
            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
            {
            	DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseUpdatesResponse");
            	handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
            }
    }
    
    /**
     * Implementation of the PurchasingService.getProducts() method using the Amazon API. 
     */
	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{	
    	// Ceiling division: 250 ids with a batch size of 100 give 2 + 1 = 3 requests covering
    	// [0,100), [100,200) and [200,250); an empty list gives 0 requests and an empty result.
    	int numRequests = productIds.size() / AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
    	numRequests += (productIds.size() % AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS > 0) ? 1 : 0;
    	
		synchronized (_getProductsLock)
		{
			// Each call creates a new list, and the caller receives this same object; a later call
			// replaces the list rather than clearing it.
			_productList = new ArrayList<Product>();
        	
			for (int i = 0; i < numRequests; i++)
        	{
        		int startIndex = i * AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
        		int endIndex = Math.min(startIndex + AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS, productIds.size());
        		
				// subIdSet holds a subset of the overall productIds set ranging from startIndex to endIndex
        		Set<String> subIdSet = new HashSet<String>(new ArrayList<String>(productIds.subList(startIndex, endIndex)));
        		
        		_getProductsRequestId = _purchasingManager.initiateItemDataRequest(subIdSet);

                // wait releases the lock so the handler can enter and append. After five seconds
                // without a response the loop moves on, and a late answer for an earlier batch no
                // longer matches the overwritten request id.
                _getProductsLock.wait(5000);
        	}
		}
		
		return _productList;
	}

	/**
	 * Amazon API callback to handle a request to get products.
	 * @param ider The response object.
	 */
	private void handleItemDataResponse(ItemDataResponse ider)
	{
		// Starts empty so a FAILED status adds nothing yet still wakes the waiter.
		Map<String, Item> products = new HashMap<String, Item>();

		if (ider.getRequestId().equals(_getProductsRequestId))
		{
			ItemDataRequestStatus status = ider.getItemDataRequestStatus();
			
			switch (status)
			{
				case FAILED:
					DpsLog.e(DpsLogCategory.PURCHASING, "failed to get product list");
					break;
					
				case SUCCESSFUL:
					products = ider.getItemData();
					break;
					
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					products = ider.getItemData();
					DpsLog.d(DpsLogCategory.PURCHASING, "Unavailable SKUs: %s", ider.getUnavailableSkus());
					break;
			}
			
			synchronized (_getProductsLock)
			{
	            for (String s : products.keySet())
				{
					Item item = products.get(s);
					
					DpsLog.d(DpsLogCategory.PURCHASING, "Item [sku: %s, type: %s, title: %s, price: %s]", item.getSku(), item.getItemType(), item.getTitle(), item.getPrice());
					
					try
					{
						Product product = new Product(item);
				        _productList.add(product);
					}
					catch (IllegalArgumentException e)
					{
						// An item the Product constructor rejects is logged and skipped; the rest
						// of the batch is still added.
						DpsLog.e(DpsLogCategory.PURCHASING, e);
					}
				}

				_getProductsLock.notifyAll();
			}
		}
		else
		{
			// No notify on a mismatch, so a waiting getProducts runs until its timeout.
			DpsLog.e(DpsLogCategory.PURCHASING, "requestId not match");
		}
	}

	/**
	 * Implementation of the PurchasingService.purchase() method using the Amazon API.
	 */
	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String requestId) throws InterruptedException
	{
		if (productId == null || productId.length() == 0)
		{
			throw new IllegalArgumentException("productId must not be null or empty");
		}
		
		// Claims the single purchase slot atomically; a concurrent call fails at once instead of
		// queueing behind the lock.
		if (!_purchasing.compareAndSet(false, true))
		{
			throw new IllegalStateException("Can't start purchase because another purchase is in progress");
		}

		synchronized(_purchaseLock)
		{
			_purchaseRequestId = _purchasingManager.initiatePurchaseRequest(productId);
			// No timeout: the call returns only after handlePurchaseResponse notifies, which it
			// does for matched and mismatched ids alike.
			_purchaseLock.wait();
		}
		
		_purchasing.set(false);
		
		return _purchaseResponse;
	}
	
	/**
	 * Amazon API callback to handle a request to purchase a product.
	 * @param purchaseResponse The response object.
	 */
	void handlePurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse)
	{
		boolean parseReceipt = false;
		
		synchronized(_purchaseLock)
		{
			// A fresh response is built for each callback; a status other than the four handled
			// below leaves its response field unset.
			_purchaseResponse = new PurchaseResponse();
			
			if (purchaseResponse.getRequestId().equals(_purchaseRequestId))
			{
				PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
				
				DpsLog.d(DpsLogCategory.PURCHASING, "handlePurchaseResponse, status: %s", status.toString());
				
				if (status == PurchaseRequestStatus.SUCCESSFUL)
				{
					_purchaseResponse.response = Response.OK;
					parseReceipt = true;
				}
				else if (status == PurchaseRequestStatus.FAILED)
				{
					_purchaseResponse.response = Response.ERROR;
				}
				else if (status == PurchaseRequestStatus.INVALID_SKU)
				{
					_purchaseResponse.response = Response.ITEM_UNAVAILABLE;
				}
				else if (status == PurchaseRequestStatus.ALREADY_ENTITLED)
				{
					_purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.PURCHASING, "purchase request id not match");
				
				// A mismatched id still produces an ERROR result and wakes the buyer, unlike the
				// product and receipt handlers.
				_purchaseResponse.response = Response.ERROR;
			}

			// Only a SUCCESSFUL purchase has a receipt to convert; an IllegalArgumentException
			// while converting it downgrades the result to ERROR.
			if (parseReceipt)
			{
				try
				{
					com.amazon.inapp.purchasing.Receipt receipt = purchaseResponse.getReceipt();
					_purchaseResponse.receipt = new Receipt(receipt, purchaseResponse.getUserId()); 
					DpsLog.d(DpsLogCategory.PURCHASING, "Purchase Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]", 
							receipt.getSku(), 
							receipt.getItemType(), 
							(receipt.getSubscriptionPeriod() != null) ? receipt.getSubscriptionPeriod().getStartDate() : null, 
							(receipt.getSubscriptionPeriod() != null) ? receipt.getSubscriptionPeriod().getEndDate() : null, 
							purchaseResponse.getUserId(), 
							receipt.getPurchaseToken());
				}
				catch (IllegalArgumentException e)
				{
					DpsLog.e(DpsLogCategory.PURCHASING, e);
					
					_purchaseResponse.response = Response.ERROR;
				}
			}

			_purchaseLock.notifyAll();
		}
	}

	/**
	 * Implementation of the PurchasingService.getReceipts() method using the Amazon API.
	 */
	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		synchronized (_getReceiptsLock)
		{
			_receiptList = new ArrayList<Receipt>();
			
			// Offset.BEGINNING asks for the full purchase history; the handler fetches any further
			// pages.
			_getReceiptsRequestId = _purchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			
			// The five seconds cover the whole chain of pages, since the handler notifies only
			// after the last page.
			_getReceiptsLock.wait(5000);
		}
		
		return _receiptList;
	}
	
	/**
	 * Amazon API callback to handle a request to get receipts.
	 * @param purchaseUpdatesResponse The response object.
	 */
	void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		synchronized (_getReceiptsLock)
		{
			if (purchaseUpdatesResponse.getRequestId().equals(_getReceiptsRequestId))
			{
				if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
				{
					if (purchaseUpdatesResponse.getReceipts() != null)
					{
						DpsLog.d(DpsLogCategory.PURCHASING, "Got receipts:");
						
						for (com.amazon.inapp.purchasing.Receipt receipt : purchaseUpdatesResponse.getReceipts())
						{
							try
							{
								// A receipt the Receipt constructor rejects is logged and skipped.
								Receipt r = new Receipt(receipt, purchaseUpdatesResponse.getUserId());
								_receiptList.add(r);
								
								DpsLog.d(DpsLogCategory.PURCHASING, "Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]", 
									receipt.getSku(), 
									receipt.getItemType(), 
									(receipt.getSubscriptionPeriod() != null) ? receipt.getSubscriptionPeriod().getStartDate() : null, 
									(receipt.getSubscriptionPeriod() != null) ? receipt.getSubscriptionPeriod().getEndDate() : null, 
									purchaseUpdatesResponse.getUserId(), 
									receipt.getPurchaseToken());
							}
							catch (IllegalArgumentException e)
							{
								DpsLog.e(DpsLogCategory.PURCHASING, e);
							}
						}
					}
					
					// If the request is not finished, start a new request for remaining purchase updates
					if (purchaseUpdatesResponse.isMore())
					{
						// The next page is requested from the returned offset while the caller
						// keeps waiting; its receipts are appended to the same list.
						_purchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
					}
					else
					{
						_getReceiptsLock.notifyAll();
					}
				}
				else
				{
					// A non-successful status discards any receipts gathered so far, so
					// getReceipts returns null.
					_receiptList = null;
					_getReceiptsLock.notifyAll();
				}
			}
			else
			{
				// No notify here, so the caller waits out its timeout.
				DpsLog.e(DpsLogCategory.PURCHASING, "request id not matched");
			}
		}
	}
}
