/*
 * Turns the result of an asynchronous consume into completion of the emitter from consumePurchase,
 * or an error carrying the non-OK response code; the returned purchase token is not used.
 */
package com.torsania.external.view

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import io.reactivex.CompletableEmitter

internal class ConsumeResultListener(
    private val emitter: CompletableEmitter
) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            emitter.onError(BillingViewConsumeFailedException(billingResult.responseCode))
            return
        }
        emitter.onComplete()
    }
}
