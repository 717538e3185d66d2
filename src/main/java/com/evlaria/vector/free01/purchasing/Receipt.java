package com.evlaria.vector.free01.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase receipt from Google, Amazon or Samsung. Fields that belong to another marketplace
 * are always null, or false for samsungIsTest.
 */
public class Receipt {

    /**
     * The integer codes are what fromInt matches against the "purchaseState" value in Google
     * purchase JSON, so changing them changes how receipts parse.
     */
    public enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        private State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Any code other than 0, 1 or 2 throws, and the Google constructor lets that exception
         * escape.
         */
        public static State fromInt(int state) {
            for (State value : values()) {
                if (value.toInt() == state) {
                    return value;
                }
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /**
     * Decides which fields are populated and which format toString writes.
     */
    public final Marketplace marketplace;

    public final Product.Type type;

    /**
     * Product ID that the receipt is for.
     */
    public final String productId;

    /**
     * Unique purchase identifier for this receipt.
     */
    public final String purchaseToken;

    /**
     * The user for which we purchased the product. Null if purchased on Google Play.
     */
    public final String userId;

    /**
     * Subscription start date, only set for Amazon subscriptions.
     */
    public final Date subscriptionStartDate;

    /**
     * Subscription end date, only set for Amazon subscriptions.
     */
    public final Date subscriptionEndDate;

    /**
     * Order ID used by Google.
     */
    public final String googleOrderId;

    /**
     * Signature used by Google to validate the receipt.
     */
    public final String googleSignature;

    /**
     * Package name used by Google.
     */
    public final String googlePackageName;

    /**
     * Purchase time used by Google.
     */
    public final Date googlePurchaseTime;

    /**
     * Purchase state used by Google.
     */
    public final State googlePurchaseState;

    /**
     * Payload used by Google.
     */
    public final String googlePayload;

    /**
     * Original json used by Google.
     */
    public final String googleOriginalJson;

    /**
     * Device Id used by Samsung Account
     */
    public final String samsungDeviceId;

    /**
     * Publisher Id used by Samsung Account
     */
    public final String samsungPublisherId;

    /**
     * Samsung product id used by Samsung Account
     */
    public final String samsungProductId;

    /**
     * Whether or not the receipt is for a test product.
     */
    public final boolean samsungIsTest;



    /**
     * Construct Receipt from a Samsung receipt bundle.
     *
     * @param receipt Samsung receipt bundle
     *
     * @throws IllegalArgumentException Thrown if the receipt is null.
     */
    public Receipt(Bundle receipt) {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;

        productId = receipt.getString("adobeProductId");
        purchaseToken = receipt.getString("purchaseId");
        userId = receipt.getString("userId");
        samsungDeviceId = receipt.getString("deviceId");
        // Bundle returns false or 0 for missing keys, so a bundle without "isTest" or "orderType"
        // gives a non-test SINGLE receipt.
        samsungIsTest = receipt.getBoolean("isTest");
        samsungPublisherId = receipt.getString("publisherId");
        samsungProductId = receipt.getString("samsungProductId");

        int samsungOrderType = receipt.getInt("orderType");
        // Only orderType 4 counts as a subscription. toString writes back 4 or 1, so for example
        // orderType 2 becomes SINGLE and is stored as 1.
        if (samsungOrderType == 4) {
            type = Product.Type.SUBSCRIPTION;
        } else {
            type = Product.Type.SINGLE;
        }
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
    }

    /**
     * Construct Receipt from Amazon Receipt.
     *
     * @param receipt Amazon Receipt
     * @param userId  User ID
     *
     * @throws IllegalArgumentException Thrown if the receipt is null.
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.AMAZON;
        this.userId = userId;

        purchaseToken = receipt.getPurchaseToken();
        productId = receipt.getSku();

        // Subscription dates are read only for subscription items and stay null otherwise.
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Product.Type.SUBSCRIPTION;
            subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Construct Receipt from Google data.
     *
     * @param signedData Signed data
     * @param signature  Signed data signature
     *
     * @throws JSONException If the signedData is not valid Json.
     */
    public Receipt(String signedData, String signature) throws JSONException {
        marketplace = Marketplace.GOOGLE;
        // Google receipts are always SINGLE, whatever the JSON contains.
        type = Product.Type.SINGLE;

        this.googleSignature = signature;
        this.googleOriginalJson = signedData;

        // Invalid JSON throws JSONException here. Missing string keys then yield empty strings
        // rather than null.
        JSONObject originalJsonObject = new JSONObject(this.googleOriginalJson);
        productId = originalJsonObject.optString("productId");
        purchaseToken = originalJsonObject.optString("purchaseToken");
        googleOrderId = originalJsonObject.optString("orderId");
        googlePackageName = originalJsonObject.optString("packageName");
        // A missing "purchaseTime" reads as 0, which gives the epoch date.
        googlePurchaseTime = new Date(originalJsonObject.optLong("purchaseTime"));
        // A missing "purchaseState" reads as 0, which is PURCHASED. An unknown value throws
        // IllegalArgumentException, not JSONException.
        googlePurchaseState = State.fromInt(originalJsonObject.optInt("purchaseState"));
        googlePayload = originalJsonObject.optString("developerPayload");

        userId = null;
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Converts this receipt to a string.
     *
     * @return The string representation
     */
    @Override
    public String toString() {
        // Serialises the receipt per marketplace. Google keeps the original signed JSON and its
        // signature together so they still match. The Samsung keys are the ones the Bundle
        // constructor reads.
        JSONObject obj = new JSONObject();
        try {
            if (marketplace == Marketplace.GOOGLE) {
                obj.put("signedData", googleOriginalJson);
                obj.put("signature", googleSignature);
                return obj.toString();
            } else if (marketplace == Marketplace.AMAZON) {
                obj.put("purchaseToken", purchaseToken);
                obj.put("userId", userId);
                return obj.toString();
            } else if (marketplace == Marketplace.SAMSUNG) {
                obj.put("adobeProductId", productId);
                obj.put("purchaseId", purchaseToken);
                obj.put("userId", userId);
                // Mirrors the constructor's mapping, where 4 is a subscription and everything else
                // is written as 1.
                obj.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                obj.put("deviceId", samsungDeviceId);
                obj.put("publisherId", samsungPublisherId);
                obj.put("samsungProductId", samsungProductId);
                obj.put("isTest", samsungIsTest);
                // Samsung receipts are stored as Base64-encoded JSON
                return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }
        // Returned on an encoding failure, and also for any marketplace not handled above.
        return "";
    }
}
