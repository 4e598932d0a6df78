/*
 * Drives Google Play's in-app billing service through its binder interface. startSetup binds the
 * service, and once onServiceConnected confirms in-app support it marks the helper ready; every
 * later operation first checks that the helper is not disposed and that setup finished. Purchases,
 * inventory queries and consumes share one busy flag, mAsyncInProgress, which flagStartAsync sets
 * and flagEndAsync clears under the object's monitor, so a second operation fails until the first
 * reports back. Inventory queries and consumes call the service on a fresh thread and post their
 * results through mMainHandler; a purchase instead keeps its listener and request code until
 * handleActivityResult receives the buy screen's result. Disposal unbinds the service, and
 * disposeWhenFinished defers it until the running operation clears the flag.
 */
package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;

/**
 * Helper over Google Play's in-app billing service, version 3. startSetup binds the service (a
 * helper already set up answers at once); then one asynchronous operation (purchase, inventory
 * query, consume) may run at a time, and its listener is called on the main thread. Purchase data
 * whose signature does not verify against the base64 public key is refused.
 */
public class IabHelper implements IabHelperInterface {

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // The helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Keys of the billing service's bundles and of the buy screen's result
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Passed as the API version to every service call, including both support checks in setup.
     */
    private static final int API_VERSION = 3;
    /** The billing service lists at most this many SKUs per details request. */
    private static final int SKU_DETAILS_BATCH_SIZE = 20;

    /**
     * Keeps the application context instead of the given one; it binds and unbinds the service and
     * supplies the package name sent with every service call.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper; the worker threads of the asynchronous query and consume post
     * their results through it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared on disconnect and in dispose; every service call goes
     * through it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the in-app support check passed; checkSetupDone refuses operations until
     * then, and dispose resets it.
     */
    private boolean mSetupDone;
    /**
     * Taken from the subscription support check at setup; when false, queryInventory skips owned
     * subscriptions and their details.
     */
    private boolean mSubscriptionsSupported;
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs, so that flagEndAsync disposes the helper
     * once that operation clears the busy flag.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Read and written under this object's monitor, since worker threads and the main thread both
     * end operations; mAsyncOperation names the running operation for error messages and is empty
     * when idle.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    /**
     * These three link launchPurchaseFlow to handleActivityResult: they are stored just before the
     * buy screen starts, and a non-null listener marks a purchase still awaiting its result.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private IabListener.OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown when an asynchronous operation is asked for while another one still runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    @Override
    public void startSetup(final IabListener.OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A second call reports OK at once without binding again, so the existing connection is
        // reused.
        if (mSetupDone) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup already done."));
            return;
        }
        PurchaseLog.logd("[iab] starting setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                PurchaseLog.logd("[iab] billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: any other code goes to the listener as is and
                    // mSetupDone stays false, so later operations throw IllegalStateException.
                    int response = mService.isBillingSupported(API_VERSION, packageName, PurchaseType.inapp.toString());
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; a non-OK code here only clears
                    // mSubscriptionsSupported, and setup still succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, PurchaseType.subs.toString());
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    // A RemoteException in either check fails setup with the helper's own code,
                    // leaving mSetupDone false.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails the connection is dropped, so dispose has nothing to unbind, and the
        // listener hears billing unavailable at once.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    @Override
    public void dispose() throws IabAsyncInProgressException {
        // The busy check is made under the monitor shared with flagStartAsync and flagEndAsync.
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation
                        + ") is in progress.");
            }
        }
        PurchaseLog.logd("[iab] disposing.");
        mSetupDone = false;
        // Only a connection whose bind succeeded is unbound; a helper whose setup never started or
        // whose bind failed skips this.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // From here checkNotDisposed makes every checked operation throw, and results posted later
        // by worker threads are dropped.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    @Override
    public void disposeWhenFinished() {
        synchronized (this) {
            // With an operation running, disposal is left to flagEndAsync, which calls back into
            // this method once the flag is clear.
            if (mAsyncInProgress) {
                PurchaseLog.logd("[iab] will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        try {
            dispose();
        } catch (IabAsyncInProgressException e) {
            // cannot happen: no operation was in progress above
        }
    }

    /**
     * Buys an in-app item. A purchase the billing service refuses at once (a user who does not pay
     * included) reaches the listener before this returns; otherwise the buy screen's result must
     * be passed to handleActivityResult.
     */
    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   IabListener.OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Fails before any service call if another operation runs; from here every early exit
        // below must call flagEndAsync itself, while the successful path leaves the flag set until
        // handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        // Only in-app items are bought here; the same type is stored for the purchase built from
        // the result.
        String itemType = PurchaseType.inapp.toString();
        try {
            PurchaseLog.logd("[iab] constructing buy intent for %s, item type: %s", sku, itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // Clearing the flag before calling the listener lets the listener start another
            // operation, for example a consume after code 7 (already owned).
            if (response != BILLING_RESPONSE_RESULT_OK) {
                PurchaseLog.loge("[iab] unable to buy item, error response: %d", response);
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the buy screen starts, so a result delivered at any later point finds
            // the matching request code and listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            PurchaseLog.loge("[iab] SendIntentException while launching purchase flow for sku %s", sku);
            // Both failure paths clear the busy flag and report a null purchase, so the helper is
            // free again.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            PurchaseLog.loge("[iab] RemoteException while launching purchase flow for sku %s", sku);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no purchase waits, returns
        // false so the caller can handle it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        IabListener.OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The pending state is cleared and the flag ended before any listener call, so the
        // listener may start a new purchase; if disposeWhenFinished was called meanwhile,
        // flagEndAsync disposes here and the saved listener is still called.
        mPurchaseListener = null;
        flagEndAsync();

        // A result without an intent cannot carry purchase data and is reported as a bad response.
        if (data == null) {
            PurchaseLog.loge("[iab] null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Cases by example: RESULT_OK with code 0 goes on to parse and verify; RESULT_OK with code
        // 7 reports 7; RESULT_CANCELED reports IABHELPER_USER_CANCELLED whatever the code; any
        // other result code reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            PurchaseData purchase;
            try {
                // Parsing comes before verification so the sku can be named in a verification
                // failure.
                purchase = new PurchaseData(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase whose signature does not verify against mSignatureBase64 does not reach
            // the listener; it gets a null purchase instead.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Owned purchases (in-app, and subscriptions where supported) and, when queryDetails is set, the
     * details of the owned SKUs and of the extra SKUs given. Blocks: not for the main thread.
     */
    @Override
    public Inventory queryInventory(boolean queryDetails, List<String> moreSkus, List<String> moreSubsSkus)
            throws IabException {
        // Both checks throw IllegalStateException, not IabException, so callers catching only
        // IabException will not see them.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            // Owned purchases are loaded before details, because querySkuDetails reads the owned
            // skus from inv.
            int r = queryPurchases(inv, PurchaseType.inapp.toString());
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            if (queryDetails) {
                r = querySkuDetails(PurchaseType.inapp.toString(), inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            // Subscriptions are queried only if setup found them supported; otherwise moreSubsSkus
            // is ignored and the inventory holds in-app data only.
            if (mSubscriptionsSupported) {
                r = queryPurchases(inv, PurchaseType.subs.toString());
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (queryDetails) {
                    r = querySkuDetails(PurchaseType.subs.toString(), inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Service and JSON failures are turned into IabException with the original as cause,
            // so beyond the state checks this method throws only IabException.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    @Override
    public void queryInventoryAsync(final boolean queryDetails, final List<String> moreSkus,
                                    final List<String> moreSubsSkus,
                                    final IabListener.QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is set on the calling thread before the worker starts, so a second request
        // fails at once rather than racing.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Runs the blocking query on the worker; a failure leaves inv null, and its
                    // IabResult replaces the success result.
                    inv = queryInventory(queryDetails, moreSkus, moreSubsSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult resultFinal = result;
                final Inventory invFinal = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the main thread the flag is cleared first, so the listener may start
                        // the next operation; if a deferred dispose runs here, mDisposed becomes
                        // true and the listener is skipped.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(resultFinal, invFinal);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void consumeAsync(PurchaseData purchase, final IabListener.OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // The single form wraps its purchase in a one-element list, so the shared path reads its
        // result at index 0.
        List<PurchaseData> purchases = new ArrayList<>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    @Override
    public void consumeAsync(List<PurchaseData> purchases, IabListener.OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        // At most one of the two listeners is non-null, chosen by which public form was called.
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<PurchaseData> purchases,
                                      final IabListener.OnConsumeFinishedListener singleListener,
                                      final IabListener.OnConsumeMultiFinishedListener multiListener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        // The flag covers the whole batch, not each purchase, so it stays set until every consume
        // has been tried.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed one by one in list order; a failure is recorded and the
                // loop goes on, so results lines up index by index with purchases.
                for (PurchaseData purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException ex) {
                        results.add(ex.getResult());
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        // After a deferred dispose, neither listener is called.
                        if (mDisposed) {
                            return;
                        }
                        if (singleListener != null) {
                            // Only the single form passes singleListener, and it always passes a
                            // one-element list, so index 0 exists here.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private void consume(PurchaseData purchase) throws IabException {
        // Only in-app purchases can be consumed; a subscription fails with
        // IABHELPER_INVALID_CONSUMPTION without a service call.
        if (!PurchaseType.inapp.toString().equals(purchase.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // org.json's optString gives an empty string for a missing purchaseToken, so the empty
        // check catches an absent token as well as a blank one.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            PurchaseLog.logd("[iab] consuming sku: %s", purchase.getSku());
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // A non-OK service code is thrown with that code, so the caller's results keep it.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * Adds the owned purchases of itemType whose signature verifies; pages through continuation
     * tokens. A purchase that fails verification is left out and makes the result
     * IABHELPER_VERIFICATION_FAILED.
     */
    private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        boolean verificationFailed = false;
        // A null token asks for the first page; each later call passes the token the previous page
        // returned.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // A non-OK page ends the query at once; purchases added from earlier pages stay in
            // inv, but queryInventory then throws, so that inventory is not returned.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present, or the page counts as a malformed reply.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are read by the same index, pairing each purchase JSON with its
            // signature.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A failed check skips only that item; the loop and further pages go on, and the
                // flag turns the final result into a failure.
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new PurchaseData(itemType, purchaseData, signature));
                } else {
                    PurchaseLog.loge("[iab] purchase signature verification FAILED, not adding item.");
                    verificationFailed = true;
                }
            }
            // An absent or empty continuation token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        // So one bad signature makes queryInventory throw, even though the verified purchases were
        // collected.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned SKUs of itemType and of moreSkus, asked in batches.
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>();
        // Owned skus of this type are gathered first, skipping duplicates and keeping their order;
        // purchases of the other type in inv are left out.
        for (PurchaseData purchase : inv.getFilteredPurchases(null)) {
            if (itemType.equals(purchase.getItemType()) && !skuList.contains(purchase.getSku())) {
                skuList.add(purchase.getSku());
            }
        }
        // moreSkus may be null; its skus are appended after the owned ones unless already listed.
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // Batches of SKU_DETAILS_BATCH_SIZE: for 45 skus the slices are 0 to 20, 20 to 40 and 40
        // to 45, three service calls; an empty list makes no call and returns OK.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH_SIZE) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH_SIZE, skuList.size()))));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
            // A reply without a details list returns its code, or IABHELPER_BAD_RESPONSE when that
            // code is OK; details from earlier batches stay in inv.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCodeFromBundle(skuDetails);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                // Each details JSON becomes a SkuInfo tagged with the item type; a later entry
                // with the same sku replaces the earlier one in the inventory.
                inv.addSkuInfo(new SkuInfo(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Unchecked, so a use after dispose surfaces as a runtime exception rather than as a listener
     * result.
     */
    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Fails with the operation's name when setup has not confirmed in-app billing, including while
     * setup is still binding.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync and the dispose checks, so only one operation can hold the
     * flag; the message names both the refused and the running operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        // The flag is cleared under the lock; a deferred dispose then runs outside it through
        // disposeWhenFinished, which re-checks the flag before unbinding.
        synchronized (this) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
            if (!mDisposeAfterAsync) {
                return;
            }
        }
        disposeWhenFinished();
    }

    /** The response code of a service bundle; a missing one means OK. */
    private static int getResponseCodeFromBundle(Bundle b) {
        // Integer and Long codes are both read through Number; a value of another type throws
        // ClassCastException.
        Object o = b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /** The response code of a buy screen result; a missing one means OK. */
    private static int getResponseCodeFromIntent(Intent i) {
        // An intent without extras is treated like one without a code.
        Object o = i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }
}
