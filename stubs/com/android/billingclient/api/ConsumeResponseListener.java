// Stand-in for Google Play Billing (ConsumeResponseListener); no real store.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
