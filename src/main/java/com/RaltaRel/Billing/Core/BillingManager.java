/*
 * InitPurchase must run first, because it stores the item ids, the public key and the debug flag,
 * and opens the service that every other call uses. BuyItem starts the store's purchase activity
 * and remembers its sku. handleActivityResult reads and clears that sku when the activity's result
 * is passed in. Every purchase reported by the buy flow, by the inventory and by consumption is
 * checked by verifyPurchase before the game hears of it, and each outcome goes to the game as a
 * string through send.
 */
package com.RaltaRel.Billing.Core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app purchases through Google Play's billing service. Every outcome goes to the game:
 * OnInitPurchaseCallback("OK"); OnBuyItemCallback("OK|sku|purchaseData|signature",
 * "CANCEL|sku" or "FAIL|sku|reason"); OnQueryInventoryCallback(the owned item ids, comma
 * separated); OnConsumeCallback("OK|sku" or "FAIL|sku|reason"). A reason is the store's response
 * code, or "signature" where a purchase does not verify against the app's public key.
 */
public class BillingManager {
    private static final String TAG = "BillingManager";
    /**
     * Name of the Unity game object that receives every callback message.
     */
    private static final String UNITY_RECEIVER = "RaltaRelManager";
    /** Request code of the purchase flow, whose result comes back through handleActivityResult. */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private final Activity mActivity;
    private InAppBillingService mService;
    private ArrayList<String> mItemIDs;
    private String mPublicKey;
    private boolean mDebug;
    /**
     * Set just before a purchase flow starts, and cleared once its result arrives or the flow
     * fails to start. There is one field, so a second BuyItem overwrites the first flow's sku.
     */
    private String mPurchasingSku;

    public BillingManager(Activity activity) {
        mActivity = activity;
    }

    public void InitPurchase(ArrayList<String> itemIDs, String base64EncodedPublicKey, boolean isDebug) {
        mItemIDs = itemIDs;
        mPublicKey = base64EncodedPublicKey;
        mDebug = isDebug;
        mService = InAppBillingService.connect(mActivity);
        send("OnInitPurchaseCallback", "OK");
    }

    public void BuyItem(String sku, String developerPayload) {
        // The returned bundle carries a response code, and the pending intent of the purchase
        // screen is read only when that code is OK.
        Bundle buy = mService.getBuyIntent(sku, developerPayload);
        int response = buy.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            send("OnBuyItemCallback", "FAIL|" + sku + "|" + response);
            return;
        }
        PendingIntent pending = buy.getParcelable(InAppBillingService.BUY_INTENT);
        // Set before the activity starts so that handleActivityResult can name the sku. It is
        // reset in the catch because a flow that never started sends no result.
        mPurchasingSku = sku;
        try {
            mActivity.startIntentSenderForResult(pending.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchasingSku = null;
            send("OnBuyItemCallback", "FAIL|" + sku + "|" + e.getMessage());
        }
    }

    /**
     * @return whether this was the purchase flow's result
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        String sku = mPurchasingSku;
        // Cleared before any callback, so each flow's sku is reported at most once.
        mPurchasingSku = null;
        // A flow that hands back no data has no purchase to report.
        int response = data == null ? -1
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
        // A missing RESPONSE_CODE extra counts as OK, which leaves the decision to resultCode.
        // With null data, response is -1: the result is CANCEL if the user backed out, and
        // "FAIL|sku|-1" otherwise.
        if (resultCode == Activity.RESULT_CANCELED
                || response == InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            send("OnBuyItemCallback", "CANCEL|" + sku);
        } else if (resultCode != Activity.RESULT_OK || response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            send("OnBuyItemCallback", "FAIL|" + sku + "|" + response);
        } else {
            // Reached only when resultCode is RESULT_OK and response is OK. That also means data
            // is non-null, since null data would have made response -1.
            String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
            if (verifyPurchase(purchaseData, signature)) {
                send("OnBuyItemCallback", "OK|" + sku + "|" + purchaseData + "|" + signature);
            } else {
                send("OnBuyItemCallback", "FAIL|" + sku + "|signature");
            }
        }
        return true;
    }

    /** Reports the items among the ids given to InitPurchase that are owned and verified. */
    public void QueryInventory() {
        // The code reads the sku, data and signature lists as parallel, with index i of each
        // describing the same purchase.
        Bundle purchases = mService.getPurchases();
        ArrayList<String> skus = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        ArrayList<String> data = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = purchases.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        StringBuilder owned = new StringBuilder();
        for (int i = 0; i < skus.size(); i++) {
            // A purchase is reported only if its sku was given to InitPurchase and its signature
            // verifies. For example, owned skus a, b and c, with b not in the list, give "a,c",
            // and no matches give "".
            if (mItemIDs.contains(skus.get(i)) && verifyPurchase(data.get(i), signatures.get(i))) {
                if (owned.length() > 0) {
                    owned.append(',');
                }
                owned.append(skus.get(i));
            }
        }
        send("OnQueryInventoryCallback", owned.toString());
    }

    public void Consume(String sku) {
        Bundle purchases = mService.getPurchases();
        // indexOf returns the lowest match, so only the first purchase with this sku is consumed.
        int index = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST).indexOf(sku);
        if (index < 0) {
            send("OnConsumeCallback", "FAIL|" + sku + "|" + InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
            return;
        }
        String purchaseData = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).get(index);
        if (!verifyPurchase(purchaseData, purchases.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST).get(index))) {
            send("OnConsumeCallback", "FAIL|" + sku + "|signature");
            return;
        }
        String token;
        try {
            // The consume call needs the token stored under purchaseToken in the purchase JSON.
            // Bad JSON or a missing key gives a FAIL carrying the exception's message.
            token = new JSONObject(purchaseData).getString("purchaseToken");
        } catch (Exception e) {
            send("OnConsumeCallback", "FAIL|" + sku + "|" + e.getMessage());
            return;
        }
        int response = mService.consumePurchase(token);
        send("OnConsumeCallback", response == InAppBillingService.BILLING_RESPONSE_RESULT_OK
                ? "OK|" + sku : "FAIL|" + sku + "|" + response);
    }

    public void dispose() {
        mService = null;
    }

    /** RSA with SHA1 over the purchase data, against the app's base64 public key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded and parsed on every check. A bad key, bad base64 or a
            // non-matching signature all end as false, and the cause is logged only in debug mode.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (mDebug) {
                Log.w(TAG, "purchase not verified", e);
            }
            return false;
        }
    }

    private static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, method, message);
    }
}
