/*
 * Parses productId, purchaseToken and developerPayload from the purchase JSON and keeps that JSON
 * and its signature as given. optString yields an empty string for any missing key, so only input
 * that is not a JSON object throws.
 */
package com.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its signed JSON and that signature.
 */
public class Purchase 
{
    String mItemType;
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException 
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // mOriginalJson is kept because it is the exact text that the signature covers.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mSignature = signature;
    }

    public String getSku() 
    { 
    	return mSku; 
    }

    public String getToken() 
    { 
    	return mToken; 
    }

    public String getDeveloperPayload() 
    { 
    	return mDeveloperPayload; 
    }

    public String toString() 
    { 
    	return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; 
    }
}
