/*
 * Drives in-app purchases through the store's billing service and hands each paid purchase to
 * UpgradeUserOp. The flow is: startSetup first, which sets mIsSetup; then startNewPurchase, which
 * records a Purchase with a random developer payload and launches the store screen; then
 * handleActivityResult, which matches the answer back to that Purchase by product and payload,
 * stores the receipt and starts the upgrade. UpgradeUserOp replies through PurchaseHandler on the
 * main thread, and onUpgradeResult sets the final stage and broadcasts the outcome. Upgrade
 * attempts are counted per purchase in memory, and retryPendingPurchases uses that count to decide
 * between retrying and giving up.
 */
package com.calrato.android.videoslideshow.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.InAppBillingService;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Purchase;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.backend.IBackendModule;
import com.calrato.backend.IBackendServiceProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases through version 3 of the store's billing service. A purchase is recorded as a
 * Purchase row before the store's purchase screen starts; the store's answer is stored on it
 * (stage PURCHASE_BILLING_COMPLETE) and UpgradeUserOp credits the user with the app service.
 * Setup and purchase outcomes are sent as local broadcasts. Purchases paid for but not yet
 * credited are retried at setup and before a new purchase starts.
 */
public class V3PurchaseBackendModule implements IBackendModule {
    public static String PURCHASE_BACKEND_MODULE_IDENTIFIER = "V3PurchaseBackendModule";
    public static final String BC_INTENT_ACTION_SETUP_COMPLETED        = "com.calrato.billing.BC_INTENT_ACTION_SETUP_COMPLETED";
    public static final String BC_INTENT_ACTION_SETUP_FAILED           = "com.calrato.billing.BC_INTENT_ACTION_SETUP_FAILED";
    public static final String BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED = "com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED";
    public static final String BC_INTENT_ACTION_IAB_PURCHASE_FAILED    = "com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_FAILED";
    public static final String BC_INTENT_ACTION_IAB_PURCHASE_CANCELLED = "com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_CANCELLED";
    public static final String BC_INTENT_EXTRA_IAB_MESSAGE             = "com.calrato.billing.BC_INTENT_EXTRA_IAB_MESSAGE";

    /**
     * Passed to every billing call, so all requests use the same version of the billing API.
     */
    protected static final int BILLING_API_VERSION = 3;
    protected static final String ITEM_TYPE_INAPP = "inapp";

    protected Context mContext; //always uses application context

    protected IBackendServiceProvider mBackendServiceProvider;

    protected InAppBillingService mBillingService;

    /**
     * True only after the latest startSetup saw in-app billing as supported. startNewPurchase
     * refuses to run without it.
     */
    protected boolean mIsSetup = false;

    protected PurchaseHandler mHandler;

    /**
     * Entries are removed only when an upgrade succeeds. The map starts empty in a new process, so
     * MAX_RETRIES limits attempts per process, not in total.
     */
    protected HashMap<Integer, Integer> mUpgradeAttempts; //upgrade attempts per purchase id in this process

    public static class BillingHelperException extends Exception {
        public BillingHelperException(String message) {
            super(message);
        }
    }

    public V3PurchaseBackendModule(Context ctx, IBackendServiceProvider bsp)
    {
        // Keeping the application context means the module, which outlives screens, never holds an
        // activity.
        mContext = ctx.getApplicationContext();
        mBackendServiceProvider = bsp;
        // The handler holds the module only weakly, so queued replies do not keep a discarded
        // module in memory.
        mHandler = new PurchaseHandler(new WeakReference<V3PurchaseBackendModule>(this));
        mUpgradeAttempts = new HashMap<Integer, Integer>();
    }

    /**
     * Connects to the store's billing service and checks that in-app billing is supported, then
     * broadcasts SETUP_COMPLETED and retries the purchases left pending, or broadcasts
     * SETUP_FAILED.
     */
    public void startSetup()
    {
        // Every call builds a new service connection and replaces the previous one.
        mBillingService = new InAppBillingService(mContext);
        final int response = mBillingService.isBillingSupported(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
        mIsSetup = (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK);

        if (mIsSetup) {
            sendBroadcast(new Intent(BC_INTENT_ACTION_SETUP_COMPLETED));
            // Pending purchases are retried only after the setup broadcast, and only when setup
            // succeeded.
            retryPendingPurchases();
        } else {
            ANLog.warn("In-app billing is not supported, store response: " + response);
            sendBroadcast(new Intent(BC_INTENT_ACTION_SETUP_FAILED));
        }
    }

    public boolean isSetup()
    {
        return mIsSetup;
    }

    /**
     * Returns the current user's pending purchase, whose upgrade is started again, instead of
     * starting a new one. Otherwise records a new Purchase, starts the store's purchase screen for
     * result with requestCode and returns the new purchase.
     */
    public Purchase startNewPurchase(Activity activity, int requestCode, String productId, String itemType)
        throws BillingHelperException
    {
        if (!mIsSetup)
            throw new BillingHelperException("In-app billing is not set up");

        // When a pending purchase exists, no store screen is opened and requestCode goes unused.
        // The caller gets back the pending purchase, whose upgrade was just started again.
        final Purchase pending = retryPendingPurchases();
        if (pending != null)
            return pending;

        // The random UUID becomes the developer payload. The store returns it with the result, and
        // handleActivityResult uses it to find this row again.
        final Purchase purchase = ORMHelper.purchaseDao.getOrCreatePurchase(productId, UUID.randomUUID().toString());

        final Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(),
                productId, itemType, purchase.developerPayload);
        final int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            // Marked as failed so that this row is never picked up as a pending purchase.
            purchase.setStage(Purchase.PURCHASE_FAILED_UNKNOWN);
            throw new BillingHelperException("Unable to buy " + productId + ", store response: " + response);
        }

        final PendingIntent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
        try {
            // No extra intent flags are added, so the store's result comes back to the activity's
            // onActivityResult under requestCode.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchase.setStage(Purchase.PURCHASE_FAILED_UNKNOWN);
            throw new BillingHelperException("Unable to start the purchase screen: " + e);
        }

        return purchase;
    }

    /**
     * Takes the store's answer to the purchase screen started with expectedRequestCode. Returns
     * false for any other request code. A paid purchase is stored on its Purchase and credited
     * through UpgradeUserOp; otherwise CANCELLED or FAILED is broadcast.
     */
    public boolean handleActivityResult(int expectedRequestCode, int requestCode, int resultCode, Intent data)
    {
        // Returning false lets the caller pass the result on to other handlers.
        if (requestCode != expectedRequestCode)
            return false;

        // A cancelled purchase leaves its Purchase row at the stage it already had.
        if (resultCode == Activity.RESULT_CANCELED) {
            sendBroadcast(new Intent(BC_INTENT_ACTION_IAB_PURCHASE_CANCELLED));
            return true;
        }

        if (data == null) {
            onPurchaseFailure("No data in the purchase result");
            return true;
        }

        // If the store adds no response code, the code counts as OK, so RESULT_OK alone is enough
        // to go on.
        final int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            onPurchaseFailure("Purchase failed, result code " + resultCode + ", store response: " + response);
            return true;
        }

        final String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
        Purchase purchase = null;
        // Both the purchase data and its signature are needed. Without either, no purchase is
        // looked up and the result counts as a failure.
        if (purchaseData != null && signature != null) {
            try {
                final JSONObject json = new JSONObject(purchaseData);
                // Only a purchase this module started carries a recorded product and payload.
                purchase = ORMHelper.purchaseDao.getPurchase(json.optString("productId"), json.optString("developerPayload"));
            } catch (JSONException e) {
                ANLog.warn("Could not parse purchase data: " + e);
            }
        }
        if (purchase == null) {
            onPurchaseFailure("The purchase result matches no purchase in progress");
            return true;
        }

        // The receipt and signature are stored before the upgrade starts, so a later retry can
        // send them again without the store.
        purchase.setReceipt(purchaseData);
        purchase.setSignature(signature);
        purchase.setStage(Purchase.PURCHASE_BILLING_COMPLETE);
        // From here on, success or failure is reported when UpgradeUserOp replies, not now.
        upgradePurchase(purchase);
        return true;
    }

    /**
     * Starts the upgrade again for each of the current user's purchases at PURCHASE_BILLING_COMPLETE
     * or PURCHASE_UPGRADE_FAILED_RETRY. One tried MAX_RETRIES times and older than
     * MIN_MS_BEFORE_HARD_FAIL fails for good. Returns the first purchase started again, or null.
     */
    protected Purchase retryPendingPurchases()
    {
        // Anonymous users and users without a userUri never retry anything, so their paid
        // purchases stay pending.
        final User user = ORMHelper.userDao.getCurrentUser();
        if (user == null || user.isAnonymous || user.userUri == null)
            return null;

        // Purchases that are new and purchases that failed with a retryable error are handled the
        // same way below.
        final List<Purchase> pending = ORMHelper.purchaseDao.getPurchases(Purchase.PURCHASE_BILLING_COMPLETE);
        pending.addAll(ORMHelper.purchaseDao.getPurchases(Purchase.PURCHASE_UPGRADE_FAILED_RETRY));

        Purchase retried = null;
        for (Purchase purchase : pending) {
            // A purchase is credited only to the user who made it.
            if (!user.userUri.equals(purchase.userGuid))
                continue;

            // For example, with no attempts yet in this process the count is 0 and the upgrade
            // starts again. Only the first purchase started this way is returned.
            if (getUpgradeAttempts(purchase.id) < Purchase.MAX_RETRIES) {
                upgradePurchase(purchase);
                if (retried == null)
                    retried = purchase;
            } else if (System.currentTimeMillis() - purchase.created.getTime() >= Purchase.MIN_MS_BEFORE_HARD_FAIL) {
                ANLog.warn("Giving up on purchase after " + Purchase.MAX_RETRIES + " upgrade attempts: " + purchase);
                purchase.setStage(Purchase.PURCHASE_FAILED_UNKNOWN);
            }
        }
        return retried;
    }

    /**
     * Runs UpgradeUserOp for the purchase on the short network pool, unless it runs already.
     */
    protected void upgradePurchase(Purchase purchase)
    {
        try {
            // The stage goes back to BILLING_COMPLETE, so a purchase still in flight is listed as
            // pending rather than as a failed retry.
            if (purchase.stage != Purchase.PURCHASE_BILLING_COMPLETE)
                purchase.setStage(Purchase.PURCHASE_BILLING_COMPLETE);

            final UpgradeUserOp op = new UpgradeUserOp(mHandler, purchase);
            // Ops are compared by containsOp. An upgrade already queued or running is not added
            // twice, and it does not count as another attempt.
            if (!mBackendServiceProvider.getShortNetworkPool().containsOp(op)) {
                mUpgradeAttempts.put(purchase.id, getUpgradeAttempts(purchase.id) + 1);
                mBackendServiceProvider.getShortNetworkPool().execute(op);
            }
        }
        catch (IllegalStateException e) {
            ANLog.warn("Could not start upgrade for purchase " + purchase + ": " + e);
            onPurchaseFailure("Could not start the upgrade: " + e.getMessage());
        }
    }

    protected int getUpgradeAttempts(int purchaseId)
    {
        // A purchase with no entry has had 0 attempts in this process.
        final Integer attempts = mUpgradeAttempts.get(purchaseId);
        return (attempts == null) ? 0 : attempts;
    }

    protected void onUpgradeResult(int purchaseId, UpgradeUserOp.HandlerMessages result)
    {
        // The purchase may be gone from the database; the outcome is still broadcast.
        final Purchase purchase = ORMHelper.purchaseDao.getPurchaseByIdOrNull(purchaseId);

        if (result == UpgradeUserOp.HandlerMessages.UpgradeUserSucceeded) {
            if (purchase != null)
                purchase.setStage(Purchase.PURCHASE_UPGRADE_COMPLETE);
            // Clearing the counter means a later purchase with the same id starts from 0 attempts.
            mUpgradeAttempts.remove(purchaseId);
            sendBroadcast(new Intent(BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED));
        } else {
            // Only a receipt the app service refused is final; the rest is tried again later.
            if (purchase != null)
                purchase.setStage(result == UpgradeUserOp.HandlerMessages.UpgradeUserFailedBadReceipt ?
                        Purchase.PURCHASE_FAILED_BAD_RECEIPT : Purchase.PURCHASE_UPGRADE_FAILED_RETRY);
            // Every failed upgrade, whether final or retryable, broadcasts PURCHASE_FAILED with a
            // message.
            onPurchaseFailure("Upgrade of purchase " + purchaseId + " failed: " + result);
        }
    }

    protected void onPurchaseFailure(String message)
    {
        ANLog.warn(message);
        // Listeners read the reason from BC_INTENT_EXTRA_IAB_MESSAGE.
        final Intent failureIntent = new Intent(BC_INTENT_ACTION_IAB_PURCHASE_FAILED);
        failureIntent.putExtra(BC_INTENT_EXTRA_IAB_MESSAGE, message);
        sendBroadcast(failureIntent);
    }

    protected void sendBroadcast(Intent intent)
    {
        // Broadcasts are local, so only receivers inside this app get them.
        mBackendServiceProvider.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * A static nested class holds no hidden reference to the module; the weak reference is its
     * only link.
     */
    static public class PurchaseHandler extends Handler {
        private WeakReference<V3PurchaseBackendModule> mModuleRef;

        public PurchaseHandler(WeakReference<V3PurchaseBackendModule> moduleRef) {
            // Replies from UpgradeUserOp are handled on the main thread.
            super(Looper.getMainLooper());
            mModuleRef = moduleRef;
        }

        @Override
        public void handleMessage(Message msg) {
            final UpgradeUserOp.HandlerMessages[] knownMessages = UpgradeUserOp.HandlerMessages.values();
            // Null once the module has been collected; the reply is then logged and dropped.
            final V3PurchaseBackendModule module = mModuleRef.get();

            // msg.what is a HandlerMessages ordinal and arg1 the purchase id.
            if (module != null && msg.what >= 0 && msg.what < knownMessages.length)
                module.onUpgradeResult(msg.arg1, knownMessages[msg.what]);
            else
                ANLog.warn("Unknown message passed to PurchaseHandler.handleMessage: " + msg);
        }
    }
}
