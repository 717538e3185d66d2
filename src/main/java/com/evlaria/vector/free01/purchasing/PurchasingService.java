/*
 * Store-independent purchasing contract: implementations list product details, run a purchase for
 * a product id and return owned receipts, and each of these can block and throw
 * InterruptedException. Response maps numeric billing codes to named values. PurchaseResponse
 * carries a purchase's Response together with its Receipt when one was made.
 */
package com.evlaria.vector.free01.purchasing;

import android.content.Intent;

import java.util.List;

public abstract class PurchasingService
{
    /**
     * The receipt stays null unless a purchase completed, so callers must check it even when
     * response is set.
     */
    public static class PurchaseResponse
    {
        public Receipt receipt = null;
        public Response response = null;
    }

    /**
     * The codes skip 2, so fromInt(2) throws rather than returning a value.
     */
    public enum Response
    {
        OK(0),
        USER_CANCELLED(1),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;

        Response(int response)
        {
            _response = response;
        }

        public int toInt()
        {
            return _response;
        }

        /**
         * Linear search over the values. Any code without an entry throws IllegalArgumentException
         * instead of returning null.
         */
        public static Response fromInt(int response)
        {
            for (Response r : values())
            {
                if (r.toInt() == response)
                {
                    return r;
                }
            }

            throw new IllegalArgumentException("Unknown response");
        }
    }

    public abstract List<Product> getProducts(List<String> id) throws InterruptedException;
    public abstract PurchaseResponse purchase(PurchasingActivity purchasingActivity, String id, String developerPayload) throws InterruptedException;

    /**
     * Optional activity result handler for allowing purchasing service to hook activity
     * call backs.
     *
     * @return true if the implemented service handles the activity result internally, false otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Services that don't override this report every result as handled.
        return true;
    }

    public abstract List<Receipt> getReceipts() throws InterruptedException;
}
