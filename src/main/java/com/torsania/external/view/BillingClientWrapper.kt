/*
 * Wraps a BillingClient so that each billing call becomes an RxJava Completable or Single that
 * first makes sure the client is connected. Every public query or action chains ensureConnected
 * with andThen, so its own body runs only after the connection step completes. Asynchronous
 * results come back through the listener classes, which hold the emitter and turn a non-OK
 * response code into a typed exception. Exceptions thrown synchronously are caught here and mapped
 * to the same exception types with a null code.
 */
package com.torsania.external.view

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.torsania.util.Logger
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

class BillingClientWrapper(
    private val billingClient: BillingClient
) {
    fun ensureConnected(): Completable {
        // Created lazily, so readiness is checked again on every subscribe; observeOn moves
        // completion to the main thread, which is where the andThen bodies of the other methods
        // then run.
        return Completable.create { emitter: CompletableEmitter ->
            val isReady = billingClient.isReady
            if (isReady) {
                emitter.onComplete()
            } else {
                try {
                    // BillingConnectionListener completes or fails this emitter once setup
                    // finishes.
                    billingClient.startConnection(
                        BillingConnectionListener(
                            emitter
                        )
                    )
                } catch (e: Exception) {
                    // A null code marks a thrown exception rather than a response code from setup.
                    emitter.onError(BillingViewConnectionFailedException(null))
                }
            }

        }.observeOn(AndroidSchedulers.mainThread())
    }

    fun endConnection() {
        Logger.debug("")
        billingClient.endConnection()
    }

    fun queryPurchases(skuType: String): Single<List<Purchase>> {
        return this
            .ensureConnected()
            .andThen(
                Single.create({ emitter: SingleEmitter<List<Purchase>> ->
                    try {
                        val result = billingClient.queryPurchases(skuType)
                        // A null purchases list makes the !! throw, which the catch below turns
                        // into onError.
                        emitter.onSuccess(result.purchasesList!!)
                    } catch (e: Exception) {
                        emitter.onError(e)
                    }
                })
            )
    }

    fun querySkuDetails(params: SkuDetailsParams): Single<List<SkuDetails>> {
        return this
            .ensureConnected()
            .andThen(
                Single.create { emitter: SingleEmitter<List<SkuDetails>> ->
                    try {
                        // The Single stays pending until SkuDetailsResultListener calls back with
                        // the result.
                        billingClient.querySkuDetailsAsync(
                            params,
                            SkuDetailsResultListener(
                                emitter
                            )
                        )
                    } catch (e: Exception) {
                        emitter.onError(BillingViewSkuDetailsAsyncFailedException(null))
                    }
                }
            )
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Completable {
        return this
            .ensureConnected()
            .andThen(
                Completable.create({ emitter: CompletableEmitter ->
                    try {
                        billingClient.launchBillingFlow(activity, params)
                        // Completion means only that the launch call returned without throwing.
                        emitter.onComplete()
                    } catch (e: Exception) {
                        emitter.onError(BillingViewCanNotLaunchBillingFlow())
                    }
                })
            )
    }

    fun consumePurchase(params: ConsumeParams): Completable {
        return this
            .ensureConnected()
            .andThen(
                Completable.create { emitter: CompletableEmitter ->
                    try {
                        // ConsumeResultListener completes this on an OK response and errors
                        // otherwise.
                        billingClient.consumeAsync(
                            params,
                            ConsumeResultListener(
                                emitter
                            )
                        )
                    } catch (e: Exception) {
                        emitter.onError(BillingViewConsumeFailedException(null))
                    }
                }
            )
    }
}
