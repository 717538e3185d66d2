/*
 * Talks to the Google Play in-app billing service through a bound binder to look up product
 * details, run a purchase and list owned purchases. Each public billing method first calls
 * bindIfNotBound while holding _bindLock. That call binds the service and waits up to five seconds
 * for onServiceConnected to set _billingService and notify the lock. A purchase launches the buy
 * intent from the caller's activity and then blocks on _purchaseLock. It stays blocked until
 * handleActivityResult, fed by the activity's result callback, stores the result code and data and
 * wakes it. Every bundle or intent the service returns is turned into a Response by
 * getResponseCodeFromIntentOrBundle.
 */
package com.evlaria.vector.free01.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * getProducts, purchase and getReceipts block on locks, so they must run off the main thread.
 * Android delivers both service-connection and activity-result callbacks on that thread, and those
 * callbacks are what wake the waiting calls.
 */
public class GooglePurchasingService extends PurchasingService
{
    /**
     * The application context, taken once at construction, supplies the package name for every
     * billing call and is the context the service is bound to.
     */
    Context _appContext = MainApplication.getAppContext();
    /**
     * Guards _billingService. bindIfNotBound waits on it and onServiceConnected notifies it.
     */
    private final Object _bindLock = new Object();
    /**
     * purchase waits on this lock after starting the buy intent, and handleActivityResult notifies
     * it when the matching result arrives.
     */
    private final Object _purchaseLock = new Object();

    /**
     * Null until the connection callback runs and null again after a disconnect, so the next
     * billing call binds again.
     */
    private IInAppBillingService _billingService = null;
    private final ServiceConnection _serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");

            synchronized (_bindLock)
            {
                // Set before the notifyAll below, so a woken bindIfNotBound finds it non-null and
                // stops waiting.
                _billingService = getInAppBillingService(service);

                try
                {
                    // Asks whether version 3 billing supports one-time products. The answer is
                    // only logged and does not stop the service being used.
                    PurchasingService.Response v3Response =
                            Response.fromInt(_billingService.isBillingSupported(
                                    3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (v3Response != Response.OK)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", v3Response);
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    // Same check for subscriptions, also only logged.
                    PurchasingService.Response v3ResponseSubscription =
                            Response.fromInt(_billingService.isBillingSupported(
                                    3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (v3ResponseSubscription != Response.OK)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", v3ResponseSubscription);
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                }
                catch (RemoteException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }

                // Reached even when the support checks threw, so a waiting bindIfNotBound is woken
                // as soon as the service object exists.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");

            synchronized (_bindLock)
            {
                // Clearing under the lock means no billing call is mid-flight on the old service,
                // and the next call rebinds.
                _billingService = null;
            }
        }
    };

    /**
     * Lets only one purchase run at a time. purchase sets it with compareAndSet and its finally
     * block clears it.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);
    /**
     * Request code of the last buy intent started. -1 means no purchase has been started, and
     * handleActivityResult only wakes purchase for a matching code.
     */
    private int _pendingRequestCode = -1;
    /**
     * Written by handleActivityResult before it notifies _purchaseLock, then read by purchase once
     * it wakes.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;

    /**
     * Largest number of ids sent in one getSkuDetails request. getProducts splits longer lists
     * into chunks of this size.
     */
    private static final int MAX_SKU_COUNT = 20;
    private static final Random _random = new Random();

    // Wraps the bound binder in the billing service interface.
    IInAppBillingService getInAppBillingService(IBinder service)
    {
        return IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public List<Product> getProducts(List<String> ids) throws InterruptedException
    {
        try
        {
            // Ceiling division for the number of chunks. For 45 ids this is 45/20 = 2, plus 1 for
            // the remainder of 5, giving 3 chunks covering 0-20, 20-40 and 40-45. An empty list
            // gives 0 chunks and returns an empty list.
            int skuCount = ids.size() / MAX_SKU_COUNT + (ids.size() % MAX_SKU_COUNT > 0 ? 1 : 0);
            List<Product> products = new ArrayList<Product>();

            for (int i = 0; i < skuCount; i++)
            {
                Bundle querySkus = new Bundle();
                int from = i * MAX_SKU_COUNT;
                int to = Math.min(from + MAX_SKU_COUNT, ids.size());

                List<String> ids1 = new ArrayList<String>(ids.subList(from, to));

                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ids1));

                Bundle skus;

                // Binding and the call share one lock hold, so onServiceDisconnected cannot null
                // the service between the bind and the request.
                synchronized (_bindLock)
                {
                    bindIfNotBound();
                    skus = _billingService.getSkuDetails(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString(),
                            querySkus);
                }

                // A failure in any chunk discards the products gathered from earlier chunks and
                // returns null.
                Response getSkuDetailsResponse = getResponseCodeFromIntentOrBundle(skus);
                if (getSkuDetailsResponse != Response.OK)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", getSkuDetailsResponse);
                    return null;
                }

                if (!skus.containsKey("DETAILS_LIST"))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                ArrayList<String> skuDetails = skus.getStringArrayList("DETAILS_LIST");
                if (skuDetails.isEmpty())
                {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                // An entry that fails to parse is logged and skipped, so the result can hold fewer
                // products than ids were asked for.
                for (String skuDetailsJson : skuDetails)
                {
                    try
                    {
                        Product product = new Product(skuDetailsJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        products.add(product);
                    }
                    catch (JSONException e)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", skuDetailsJson);
                    }
                }
            }

            return products;
        }
        catch (RemoteException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String id, String developerPayload) throws InterruptedException
    {
        // Throws at once, rather than waiting, when another purchase holds the flag.
        if (!_purchasing.compareAndSet(false, true))
        {
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");
        }

        PurchaseResponse purchaseResponse = new PurchaseResponse();
        try
        {
            Bundle buyIntentBundle;
            synchronized (_bindLock)
            {
                bindIfNotBound();
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", id);
                buyIntentBundle = _billingService.getBuyIntent(
                        3, _appContext.getPackageName(), id, Product.Type.SINGLE.toString(),
                        developerPayload);
            }

            // A failed buy intent returns the response with a null receipt, not null, so the
            // caller can see which code the service gave.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
            if (purchaseResponse.response != Response.OK)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s",
                        id, purchaseResponse.response);
                return purchaseResponse;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // A random non-negative code in [0, Integer.MAX_VALUE), so it can never equal the -1
            // "no purchase" value.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // The intent is started while holding _purchaseLock. handleActivityResult must take
            // the same lock to notify, so its notify cannot land before this thread is waiting;
            // wait() releases the lock.
            synchronized (_purchaseLock)
            {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s",
                        id, _pendingRequestCode);
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);

                // No timeout is given, so this thread stays blocked until a result with the
                // matching request code comes back.
                _purchaseLock.wait();
            }

            if (_activityData == null)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", id);
                return null;
            }

            // A result intent without a response code counts as OK (see
            // getResponseCodeFromIntentOrBundle), so the activity result code decides the outcome.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);

            String purchaseData = this._activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String purchaseDataSignature = this._activityData.getStringExtra("INAPP_DATA_SIGNATURE");

            // A receipt is built only when the activity returned RESULT_OK and the response is OK.
            // For example, a user backing out gives RESULT_CANCELED, which is logged at debug
            // level and returns the response with a null receipt.
            if (_activityResultCode != Activity.RESULT_OK || purchaseResponse.response != Response.OK)
            {
                if (_activityResultCode == Activity.RESULT_OK)
                {
                    // Getting here implies that getResponseCodeFromIntentOrBundle() returned something
                    // other than OK. Make note of it.
                    DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
                }
                else if (_activityResultCode == Activity.RESULT_CANCELED)
                {
                    DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s",
                            _activityResultCode, purchaseResponse.response);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", id);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", purchaseDataSignature);

                // Returns null, not a response, when the service reported success but left out the
                // data or its signature.
                if (purchaseData == null || purchaseDataSignature == null)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", id);
                    return null;
                }

                try
                {
                    purchaseResponse.receipt = new Receipt(purchaseData, purchaseDataSignature);
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            }
        }
        catch (RemoteException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }
        catch (IntentSender.SendIntentException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        }
        finally
        {
            // Runs on every exit, including the early returns and exceptions, so a later purchase
            // can start.
            _purchasing.set(false);
        }

        return purchaseResponse;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the code purchase picked is handled. Any other code leaves the waiting purchase
        // blocked and returns false.
        if (requestCode == _pendingRequestCode)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);

            // Stored before taking the lock; the woken purchase reads them after reacquiring
            // _purchaseLock.
            _activityResultCode = resultCode;
            _activityData = data;
            synchronized (_purchaseLock)
            {
                _purchaseLock.notifyAll();
            }
            return true;
        }
        else
        {
            // While still -1 no purchase has been started, so unrelated results are ignored
            // without logging.
            if (_pendingRequestCode != -1)
            {
                DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s",
                        requestCode, _pendingRequestCode);
            }

            return false;
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException
    {
        List<Receipt> receipts = new ArrayList<Receipt>();

        try
        {
            // A null token asks for the first page. The loop keeps requesting while the service
            // returns a non-empty token.
            String continuationToken = null;
            do
            {
                Bundle getPurchasesResponse;
                synchronized (_bindLock)
                {
                    bindIfNotBound();
                    getPurchasesResponse = _billingService.getPurchases(
                            3, _appContext.getPackageName(), Product.Type.SINGLE.toString(),
                            continuationToken);
                }

                Response getPurchasesResult = getResponseCodeFromIntentOrBundle(getPurchasesResponse);

                if (getPurchasesResult != Response.OK)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", getPurchasesResult);
                    // A failure on any page discards the receipts from earlier pages and returns
                    // null.
                    return null;
                }

                if (!getPurchasesResponse.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !getPurchasesResponse.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !getPurchasesResponse.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    return null;
                }

                ArrayList<String> ownedSkuList = getPurchasesResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = getPurchasesResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = getPurchasesResponse.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                continuationToken = getPurchasesResponse.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", ownedSkuList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // Data and signature lists are paired by index; the item id list is only logged.
                // An entry that fails to parse is logged and skipped.
                for (int i = 0; i < purchaseDataList.size(); ++i)
                {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);

                    try
                    {
                        receipts.add(new Receipt(purchaseData, signature));
                    }
                    catch (JSONException e)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));
        }
        catch (RemoteException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }

        return receipts;
    }

    /**
     * Callers already hold _bindLock; the nested synchronized reenters it. wait() releases the
     * lock so onServiceConnected can enter, set the service and notify.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException
    {
        synchronized (_bindLock)
        {
            if (_billingService == null)
            {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                // BIND_AUTO_CREATE starts the billing service if it is not running. The result
                // arrives through _serviceConnection.
                _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
                // Also returns when onServiceConnected calls notifyAll, so the null check below
                // separates a connection from a timeout.
                _bindLock.wait(5 * 1000); // Wait at most 5 seconds.

                if (_billingService == null)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
                    // Thrown as a RemoteException so each public method's existing handler logs it
                    // and returns null.
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }

    /**
     * Accepts an Intent (the purchase activity result) or a Bundle (replies from service calls);
     * any other type throws IllegalArgumentException.
     */
    private Response getResponseCodeFromIntentOrBundle(Object data)
    {
        Object rawResponseCode;
        String dataType;

        if (data instanceof Intent)
        {
            rawResponseCode = ((Intent)(data)).getExtras().get("RESPONSE_CODE");
            dataType = "Intent";
        }
        else if (data instanceof Bundle)
        {
            rawResponseCode = ((Bundle)(data)).get("RESPONSE_CODE");
            dataType = "Bundle";
        }
        else
        {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        Response response;

        // A missing code is read as OK, so only a code actually present can fail a call.
        if (rawResponseCode == null)
        {
            // Known issue.
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", dataType);
            response = Response.OK;
        }
        else if (rawResponseCode instanceof Integer)
        {
            // fromInt throws IllegalArgumentException for codes Response does not list. For
            // example, 2 has no entry.
            response = Response.fromInt((Integer)rawResponseCode);
        }
        else if (rawResponseCode instanceof Long)
        {
            // Long codes are narrowed to int before the same lookup.
            response = Response.fromInt((int)(long) rawResponseCode);
        }
        else
        {
            // Any other type throws an unchecked RuntimeException, which the public methods'
            // RemoteException handlers do not catch.
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", dataType,
                    rawResponseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for " + dataType + " response code: " + rawResponseCode.getClass().getName());
        }

        return response;
    }
}
