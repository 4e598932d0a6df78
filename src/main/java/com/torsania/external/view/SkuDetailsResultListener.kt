/*
 * Delivers the asynchronous SKU detail query result to the Single from querySkuDetails, failing
 * with the response code when it is not OK.
 */
package com.torsania.external.view

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import io.reactivex.SingleEmitter

internal class SkuDetailsResultListener(
    private val emitter: SingleEmitter<List<SkuDetails>>
) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetails: MutableList<SkuDetails>?
    ) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            emitter.onError(BillingViewSkuDetailsAsyncFailedException(billingResult.responseCode))
            return
        }
        // A Single cannot emit null, so a missing list on an OK response becomes an empty list.
        emitter.onSuccess(skuDetails ?: emptyList())
    }
}
