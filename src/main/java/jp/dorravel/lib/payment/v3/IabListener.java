package jp.dorravel.lib.payment.v3;

import java.util.List;

/**
 * Callbacks of the billing helper. Each runs on the main thread.
 */
public interface IabListener {

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * The purchase is null unless the result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, PurchaseData info);
    }

    /**
     * The inventory is null when the query failed.
     */
    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(PurchaseData info, IabResult result);
    }

    /**
     * The two lists are in the same order as the purchases given to consumeAsync.
     */
    public interface OnConsumeMultiFinishedListener {
        public void onConsumeMultiFinished(List<PurchaseData> purchases, List<IabResult> results);
    }
}
