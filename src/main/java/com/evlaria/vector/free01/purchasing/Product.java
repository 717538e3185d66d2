/*
 * Holds one purchasable item's details, built either from a Google getSkuDetails JSON string or
 * from an Amazon Item. Type maps the store strings "inapp" and "subs" to SINGLE and SUBSCRIPTION,
 * and its toString gives the string back for billing calls. toString returns the source JSON, or
 * for Amazon-built products builds and caches an equivalent JSON string.
 */
package com.evlaria.vector.free01.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product
{
    /**
     * Source JSON for Google products. It is null for Amazon products until toString builds it.
     */
    private String _json;

    public final String id;
    public final Type type;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        private Type(String type)
        {
            _type = type;
        }

        @Override
        public String toString()
        {
            return _type;
        }

        /**
         * contentEquals compares characters, so any CharSequence works, e.g. "subs" gives
         * SUBSCRIPTION. Null or an unlisted string throws IllegalArgumentException.
         */
        public static Type fromString(CharSequence type)
        {
            if (type != null)
            {
                for (Type b : Type.values())
                {
                    if (b.toString().contentEquals(type))
                    {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown product type");
        }
    }

    /**
     * optString turns missing fields into empty strings, but a missing or unknown type makes
     * Type.fromString throw IllegalArgumentException instead of JSONException.
     */
    public Product(String skuDetailsJson) throws JSONException
    {
        this._json = skuDetailsJson;
        JSONObject jsonObject = new JSONObject(_json);

        this.id = jsonObject.optString("productId");
        // Will be "inapp" or "subs". The latter is the recurring payment option.
        this.type = Type.fromString(jsonObject.optString("type"));

        this.price = jsonObject.optString("price");

        this.priceAmountMicros = jsonObject.optString("price_amount_micros");

        this.priceCurrencyCode = jsonObject.optString("price_currency_code");

        this.title = jsonObject.optString("title");
        this.description = jsonObject.optString("description");
    }

    //This could be used to convert Amazon product to Google product
    public Product(Item item) throws IllegalArgumentException
    {
        this.id = item.getSku();
        this.price = item.getPrice();
        // Amazon items carry no micros or currency code, so these stay null and toString leaves
        // them out.
        this.priceAmountMicros = null;
        this.priceCurrencyCode = null;

        this.title = item.getTitle();
        this.description = item.getDescription();

        // Only ENTITLED and SUBSCRIPTION items map to a Type. Any other item type throws.
        if (item.getItemType() == Item.ItemType.ENTITLED)
        {
            this.type = Type.SINGLE;
        }
        else if (item.getItemType() == Item.ItemType.SUBSCRIPTION)
        {
            this.type =  Type.SUBSCRIPTION;
        }
        else
        {
            throw new IllegalArgumentException("We don't support such item type: " + item.getItemType());
        }
    }

    @Override
    public String toString()
    {
        // Built once and cached in _json, so later calls return the same string.
        if (_json == null)
        {
            JSONObject json = new JSONObject();
            try
            {
                String[] keys =   {"productId", "type", "price", "title", "description", "price_amount_micros", "price_currency_code"};
                String[] value = {id, type.toString(), price, title, description, priceAmountMicros, priceCurrencyCode};

                for (int i = 0; i < keys.length; ++i)
                {
                    // putOpt skips null values, so for Amazon products the micros and currency
                    // keys are omitted.
                    json.putOpt(keys[i], value[i]);
                }

                _json = json.toString();
            }
            catch (JSONException e)
            {
                // On failure _json stays null, so this call returns null and the next call tries
                // again.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
            }
        }

        return _json;
    }
}
