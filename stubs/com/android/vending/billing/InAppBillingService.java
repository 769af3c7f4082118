// Stand-in for Google Play's in-app billing service. Nothing is ever paid here: the purchase flow
// ends without payment (PurchaseActivity) and nothing is owned, except what a test records with
// recordPurchase. Owned purchases are kept in the device's preferences, as the store keeps them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private final Context mContext;

    private InAppBillingService(Context context) {
        mContext = context;
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService(context);
    }

    private static SharedPreferences owned(Context context) {
        return context.getSharedPreferences("billing_store", Context.MODE_PRIVATE);
    }

    /** A test's own call: sku is owned with this purchase data and signature. */
    public static void recordPurchase(Context context, String sku, String purchaseData, String signature) {
        // The signature is stored exactly as the test passes it: nothing here signs purchase data,
        // unlike Google Play, which signs it with the app's key.
        owned(context).edit().putString(sku, purchaseData + "\n" + signature).commit();
    }

    public Bundle getBuyIntent(String sku, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned(mContext).contains(sku)) {
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        Intent intent = new Intent(mContext, PurchaseActivity.class).putExtra("sku", sku);
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * All owned items come back in one bundle with no continuation token, unlike the Play billing
     * service, which pages long lists through INAPP_CONTINUATION_TOKEN.
     */
    public Bundle getPurchases() {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : owned(mContext).getAll().entrySet()) {
            String[] purchase = ((String) entry.getValue()).split("\n", 2);
            skus.add(entry.getKey());
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public int consumePurchase(String purchaseToken) {
        SharedPreferences owned = owned(mContext);
        for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
            String data = ((String) entry.getValue()).split("\n", 2)[0];
            try {
                if (purchaseToken.equals(new JSONObject(data).optString("purchaseToken"))) {
                    owned.edit().remove(entry.getKey()).commit();
                    return BILLING_RESPONSE_RESULT_OK;
                }
            } catch (JSONException e) {
                // not a purchase with a token
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
