/*
 * Stand-in for the store's in-app billing service (version 3 of its billing API), which can't be
 * had here. It is plain and keeps its state in memory:
 * - billing is always supported;
 * - getBuyIntent hands back a buy intent for the store's purchase screen, which an activity starts
 *   with startIntentSenderForResult; answer(IntentSender) gives what that screen hands back to
 *   the activity's onActivityResult;
 * - the answer is unpaid (the user cancelled) unless a test has called answerNextPurchasePaid();
 *   only then is it a paid purchase (purchase data and a signature) with the order id that call
 *   returned. No setting, date, key or product id makes it answer paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /** Purchase screens started and not yet answered, by the sender an activity starts. */
    private static final Map<IntentSender, Intent> sOpenPurchases = new HashMap<IntentSender, Intent>();
    /** Order id of the next paid answer; null while the store answers unpaid. */
    private static String sNextPaidOrderId = null;
    private static int sPurchaseCount = 0;

    private final Context mContext;

    /** What the purchase screen hands back to the activity that started it. */
    public static class Answer {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public InAppBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Answers OK for every API version, package and type, unlike the store's billing service,
     * which returns an error code such as billing unavailable when it does not support them.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Ignores apiVersion and type and always answers OK with a buy intent, unlike the store's
     * service, which can instead answer an error such as item unavailable or item already owned.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        final Intent purchaseScreen = new Intent(ACTION_PURCHASE);
        purchaseScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        purchaseScreen.putExtra("packageName", packageName);
        purchaseScreen.putExtra("productId", sku);
        purchaseScreen.putExtra("developerPayload", developerPayload);

        final PendingIntent buyIntent;
        synchronized (InAppBillingService.class) {
            // A request code of its own keeps each buy intent apart from earlier ones.
            buyIntent = PendingIntent.getActivity(mContext, ++sPurchaseCount, purchaseScreen, PendingIntent.FLAG_ONE_SHOT);
            sOpenPurchases.put(buyIntent.getIntentSender(), purchaseScreen);
        }

        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putParcelable(BUY_INTENT, buyIntent);
        return result;
    }

    /**
     * A test's own call: the next purchase screen answered ends paid. Returns the order id that
     * purchase carries.
     */
    public static synchronized String answerNextPurchasePaid() {
        sNextPaidOrderId = "order." + UUID.randomUUID();
        return sNextPaidOrderId;
    }

    /**
     * The answer of the purchase screen started with this sender: cancelled, or paid when a test
     * asked for it. Each screen answers once; null for a sender this store didn't hand out.
     */
    public static synchronized Answer answer(IntentSender sender) {
        final Intent purchaseScreen = sOpenPurchases.remove(sender);
        if (purchaseScreen == null)
            return null;

        final Intent data = new Intent();
        if (sNextPaidOrderId == null) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return new Answer(Activity.RESULT_CANCELED, data);
        }

        final JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", sNextPaidOrderId);
            purchase.put("packageName", purchaseScreen.getStringExtra("packageName"));
            purchase.put("productId", purchaseScreen.getStringExtra("productId"));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", purchaseScreen.getStringExtra("developerPayload"));
            purchase.put("purchaseToken", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sNextPaidOrderId = null;

        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
        // A random string, not the base64 RSA signature the store makes over the purchase data, so
        // checking it with the app's public key fails.
        data.putExtra(INAPP_DATA_SIGNATURE, UUID.randomUUID().toString());
        return new Answer(Activity.RESULT_OK, data);
    }
}
