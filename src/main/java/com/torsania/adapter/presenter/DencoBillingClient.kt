/*
 * Runs an in-app purchase through Google Play Billing as RxJava chains built on a connection
 * wrapper. A purchase flow first requires that no in-app purchase is still owned, then queries the
 * requested SKU, stores the returned details and launches the billing screen. Play reports the
 * outcome to onPurchasesUpdated, which hands each purchase's JSON to ContentUsecase.fetchContent
 * and consumes it only when the returned message allows it. The listener gets onStarted for every
 * update, then onError on failure or onFinished once consumption completes, and both of those
 * paths end the connection. consumeOwnedPurchases reuses the consumption path for purchases
 * already held and ends the connection afterwards.
 */
package com.torsania.adapter.presenter

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.torsania.external.view.BillingClientWrapper
import com.torsania.usecase.cases.ContentUsecase
import com.torsania.util.DencoAdvertisementTracker
import com.torsania.util.Logger
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.rxkotlin.toObservable
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class DencoBillingClient : PurchasesUpdatedListener {
    /**
     * Used to build the billing client and as the host of the billing screen.
     */
    private val activity: Activity

    /**
     * Stays null with the one-argument constructor, so every notification is skipped.
     */
    private var listener: BillingListener? = null

    private val billingView: BillingClientWrapper

    /**
     * Details stored by the latest queryPurchaseFlow; consumePurchase reads them only to find a
     * price to track, and it is empty until a flow has run.
     */
    private var purchases: List<SkuDetails> = listOf()

    // 価格文字列を数値として解析する前に適用する
    private val priceFilter = Regex("[^.\\+\\-\\d]")

    /**
     * Does not connect; each flow below starts with billingView.ensureConnected().
     */
    constructor(
        activity: Activity
    ) {
        this.activity = activity
        val builder = BillingClient.newBuilder(this.activity)
            .enablePendingPurchases() // 保留型の課金を許可する
            .setListener(this) // PurchasesUpdatedListenerをセット
        val billingClient = builder.build()
        // 初期化
        this.billingView = BillingClientWrapper(billingClient)

    }

    /**
     * The only way to attach a listener.
     */
    constructor(
        activity: Activity, listener: BillingListener
    ) : this(activity) {
        this.listener = listener
    }

    /**
     * BillingClientの接続を解放し、リスナーに完了を通知する
     */
    private fun disconnect() {
        Logger.debug("")
        listener?.onFinished()
        billingView.endConnection()
    }

    /**
     * Completes once the billing screen is launched, not when payment ends; the payment result
     * arrives later in onPurchasesUpdated.
     */
    fun queryPurchaseFlow(skuId: String): Completable {
        // 消化されていないアイテムがあればエラーにする
        val unconsumedCheck = queryPurchaseList(billingView.ensureConnected(), BillingClient.SkuType.INAPP)
            .flatMapCompletable(UnconsumedItemsCheck)
        // The unconsumed check runs before the SKU query, so no details are fetched when an owned
        // purchase exists.
        return querySkuDetailsList(unconsumedCheck, skuId, BillingClient.SkuType.INAPP)
            .map { skuDetailsList ->
                this.purchases = skuDetailsList
                // If no returned detail matches skuId, null is passed to setSkuDetails.
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.firstOrNull { it.sku == skuId })
                    .build()
            }
            .flatMapCompletable { flowParams ->
                billingView.launchBillingFlow(activity, flowParams)
            }
    }

    // 未消費の購入を消費してから接続を解放する
    fun consumeOwnedPurchases(): Completable =
        queryPurchaseList(billingView.ensureConnected(), BillingClient.SkuType.INAPP)
            .flatMapCompletable { purchasesList ->
                if (purchasesList.isEmpty()) {
                    Completable.complete()
                } else {
                    Logger.debug("")
                    // A failing purchase fails the whole chain, so the following andThen step that
                    // ends the connection does not run, and no listener is told.
                    consumePurchases(purchasesList)
                }
            }
            .andThen(CompletableSource { observer ->
                billingView.endConnection()
                observer.onComplete()
            })

    /**
     * Gate over the owned-purchase list: an empty list completes, any purchase errors with
     * DencoPurchaseExistNotConsumedItemsException.
     */
    private object UnconsumedItemsCheck :
        Function<List<Purchase>, CompletableSource> {
        override fun apply(purchasesList: List<Purchase>): CompletableSource =
            Completable.create(EmptyCheckEmitter(purchasesList))

        private class EmptyCheckEmitter(val purchases: List<Purchase>) : CompletableOnSubscribe {
            @Throws(Exception::class)
            override fun subscribe(emitter: CompletableEmitter) {
                if (purchases.isEmpty()) {
                    emitter.onComplete()
                } else {
                    emitter.onError(
                        DencoPurchaseExistNotConsumedItemsException()
                    )
                }
            }
        }
    }

    /**
     * The details query is subscribed only after billingService completes.
     */
    private fun querySkuDetailsList(
        billingService: Completable,
        skuId: String,
        skuType: String
    ): Single<List<SkuDetails>> {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(skuId))
            .setType(skuType)
            .build()

        val single = billingService
            .andThen(billingView.querySkuDetails(skuDetailsParams))
        return single
    }

    private fun queryPurchaseList(
        billingService: Completable,
        skuType: String
    ): Single<List<Purchase>> = billingService.andThen(
        billingView.queryPurchases(skuType),
    )

    /**
     * Called by the billing client with the result of a launched flow.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        listener?.onStarted()
        when {
            // A missing result is reported like a non-OK one, with a null code.
            null == billingResult ->
                notifyError(DencoPurchaseUpdatedResultNotOkException(null))

            BillingClient.BillingResponseCode.OK != billingResult.responseCode -> when {
                // User cancellation gets its own exception; every other non-OK code is wrapped
                // with its value.
                BillingClient.BillingResponseCode.USER_CANCELED == billingResult.responseCode -> notifyError(
                    DencoPurchaseUpdatedUserCanceledException()
                )
                else ->
                    notifyError(DencoPurchaseUpdatedResultNotOkException(billingResult.responseCode))
            }

            else -> when {
                // An OK result with no purchases sends nothing after onStarted and leaves the
                // connection open.
                null == purchases || purchases.isEmpty() -> {
                }
                else -> {
                    Logger.debug("")
                    // All consumed leads to onFinished through disconnect; the first failure leads
                    // to onError through notifyError.
                    consumePurchases(purchases)
                        .subscribe(object : DisposableCompletableObserver() {
                            override fun onError(e: Throwable) {
                                Logger.debug("$e")
                                notifyError(e)
                            }

                            override fun onComplete() {
                                Logger.debug("")
                                disconnect()
                            }
                        })
                }
            }
        }
    }

    /**
     * The per-purchase Completables are merged, completing when all complete and failing on the
     * first error; an empty list completes at once.
     */
    private fun consumePurchases(purchases: List<Purchase>): Completable {
        Logger.debug("")
        return purchases.toObservable().flatMapCompletable { purchase ->
            consumePurchase(purchase)
        }
    }

    private fun parsePrice(price: String): Double =
        try {
            priceFilter.replace(price, "").toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }

    /**
     * Tracking and the content call run when this method is called inside the flatMapCompletable
     * mapper, not when the returned Completable is subscribed.
     */
    private fun consumePurchase(purchase: Purchase): Completable = when {
        // Purchases in any other state error without tracking or consumption.
        Purchase.PurchaseState.PURCHASED != purchase.purchaseState ->
            Completable.create(NotPurchasedEmitter)
        else -> {
            // Nothing is tracked unless stored details from queryPurchaseFlow match this
            // purchase's SKU.
            if (this.purchases.isNotEmpty()) {
                this.purchases.firstOrNull { detail ->
                    detail.sku == purchase.sku
                }?.let { skuDetail ->
                    val price = parsePrice(skuDetail.price)
                    DencoAdvertisementTracker.trackPurchase(price)
                }
            }

            val purchaseData = purchase.originalJson
            var result: String? = null
            // runBlocking holds the calling thread until fetchContent returns its message.
            runBlocking {
                result = async {
                    ContentUsecase()
                        .fetchContent(purchaseData)
                }.await().message
            }
            // Only a message equal to "" or "already_completed" lets the purchase be consumed; any
            // other text, or a null message, fails with DencoPurchaseServerResultNotOkException.
            if ("" != result &&
                "already_completed" != result) {
                Completable.create(ServerResultEmitter)
            } else {
                // Consumption identifies the purchase by its token.
                val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingView.consumePurchase(params)
            }
        }
    }

    private object NotPurchasedEmitter : CompletableOnSubscribe {
        @Throws(Exception::class)
        override fun subscribe(it: CompletableEmitter) {
            it.onError(DencoPurchaseStatusNotPurchasedException())
        }
    }

    private object ServerResultEmitter : CompletableOnSubscribe {
        @Throws(Exception::class)
        override fun subscribe(it: CompletableEmitter) {
            it.onError(DencoPurchaseServerResultNotOkException())
        }
    }

    /**
     * Used by both the result checks and consumption failures; the listener is told before the
     * connection ends.
     */
    private fun notifyError(it: Throwable) {
        Logger.debug("")
        listener?.onError(it)
        billingView.endConnection()
    }

    companion object
}
