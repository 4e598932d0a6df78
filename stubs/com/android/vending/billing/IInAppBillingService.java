// Stand-in for Google Play's in-app billing service, version 3 (the AIDL interface
// com.android.vending.billing.IInAppBillingService that the Play Store app serves): answers unpaid;
// no real store. There is no Play Store here, so whatever binder a bind hands over (none under the
// host), Stub.asInterface answers with this one local store. It supports v3 for inapp and subs,
// lists every asked SKU at ¥120, owns no purchases, and ends every purchase at once with
// USER_CANCELED (no buy screen). The one seam: a test may call setStore with a Store that pays;
// main code never does, so the unpaid store stays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** What a paying store does; the defaults are the unpaid answers. */
    interface Store {
        /** The buy screen for sku, whose result carries the purchase; null: the user does not pay. */
        default PendingIntent buy(String packageName, String sku, String type, String developerPayload) {
            return null;
        }

        /** The owned purchases of type, each as {sku, purchase JSON, signature}. */
        default List<String[]> owned(String type) {
            return Collections.emptyList();
        }

        /** A response code: 0 consumed, 8 not owned. */
        default int consume(String purchaseToken) {
            return 8;
        }
    }

    final class Stub {
        private static final Store UNPAID = new Store() {
        };
        private static volatile Store store = UNPAID;

        private Stub() {
        }

        @VisibleForTesting
        public static void setStore(Store testStore) {
            store = testStore == null ? UNPAID : testStore;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return STAND_IN;
        }

        private static final IInAppBillingService STAND_IN = new IInAppBillingService() {
            private static final int OK = 0;
            private static final int USER_CANCELED = 1;
            private static final int DEVELOPER_ERROR = 5;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : DEVELOPER_ERROR;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle reply = new Bundle();
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (skus == null || skus.size() > 20) {
                    reply.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
                    return reply;
                }
                ArrayList<String> details = new ArrayList<>();
                try {
                    for (String sku : skus) {
                        details.add(new JSONObject().put("productId", sku).put("type", type)
                                .put("price", "\u00a5120").put("title", sku).put("description", "").toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                reply.putInt("RESPONSE_CODE", OK);
                reply.putStringArrayList("DETAILS_LIST", details);
                return reply;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                PendingIntent screen = store.buy(packageName, sku, type, developerPayload);
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", screen == null ? USER_CANCELED : OK);
                if (screen != null) {
                    reply.putParcelable("BUY_INTENT", screen);
                }
                return reply;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String[] purchase : store.owned(type)) {
                    skus.add(purchase[0]);
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", OK);
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return reply;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return store.consume(purchaseToken);
            }
        };
    }
}
