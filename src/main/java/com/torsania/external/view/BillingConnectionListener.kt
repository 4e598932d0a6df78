/*
 * Bridges the billing client's connection callbacks to the CompletableEmitter created in
 * ensureConnected, completing it on successful setup and failing it with the response code
 * otherwise.
 */
package com.torsania.external.view

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.torsania.util.Logger
import io.reactivex.CompletableEmitter

internal class BillingConnectionListener(
    private val emitter: CompletableEmitter
) : BillingClientStateListener {
    override fun onBillingServiceDisconnected() {
        Logger.debug("")
        // A disconnect also completes the emitter; RxJava ignores this if setup has already ended
        // the emitter.
        emitter.onComplete()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            emitter.onError(BillingViewConnectionFailedException(billingResult.responseCode))
            return
        }
        emitter.onComplete()
    }
}
