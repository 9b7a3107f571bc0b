// Stand-in for the store's billing service (not served here): the user owns nothing and nothing can be bought.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {

    // The store's answer for a billing service that is not available
    static final int BILLING_UNAVAILABLE = 3;

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return bundle;
    }
}
