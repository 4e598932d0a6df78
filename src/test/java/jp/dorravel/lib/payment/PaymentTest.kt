package jp.dorravel.lib.payment

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import com.torsania.StandIns
import com.torsania.StandIns.eventually
import jp.dorravel.lib.payment.common.BasePurchaseActivity
import jp.dorravel.lib.payment.common.db.entity.PaymentState
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel
import jp.dorravel.lib.payment.v3.IabListener
import jp.dorravel.lib.payment.v3.PurchaseData
import jp.dorravel.lib.payment.v3.PurchaseType
import jp.dorravel.lib.payment.v3.Security
import jp.dorravel.lib.payment.v3.task.PaymentTask
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask
import jp.dorravel.lib.payment.v3.task.SkuListTask
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AppInfoManager
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.info.KeyInfo
import jp.dorravel.loc.torsania.app.model.auth.Authorizer
import jp.dorravel.loc.torsania.payment.AppPaymentPostClient
import jp.dorravel.loc.torsania.payment.AppPaymentRestoreTask
import jp.dorravel.loc.torsania.payment.PaymentSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The older in-app-billing v3 library over the billing stand-in, and the app's purchase post. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    companion object {
        /** A test key pair: the app resource's key is replaced by this public key where a test says so. */
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

        /** What the Play Store signs a purchase with; only the test has this private key. */
        fun sign(data: String): String = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }

        fun purchaseJson(sku: String, token: String, orderId: String = "GPA.$token") = JSONObject()
            .put("orderId", orderId).put("packageName", "jp.dorravel.loc.torsania").put("productId", sku)
            .put("purchaseTime", 1_500_000_000_000L).put("purchaseState", 0).put("developerPayload", "")
            .put("purchaseToken", token).toString()

        /** A context whose R.string.payment_public_key is the test key. */
        fun withTestKey(base: Context): Context = object : ContextWrapper(base) {
            private val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
                override fun getString(id: Int): String =
                    if (id == R.string.payment_public_key) publicKey else super.getString(id)
            }

            override fun getResources(): Resources = res
        }

        /** The server check the purchase screen asks; tests replace it. */
        var check: (PurchaseData) -> PaymentTaskResult = { PaymentTaskResult.serverResult(200) }
    }

    /** A purchase screen of the library, keyed by the app resource (the test key) and checked by [check]. */
    class TestPurchaseActivity : BasePurchaseActivity() {
        override fun getBase64PublicKey(): String = PaymentSettings.getBase64PublicKey(withTestKey(this))

        override fun checkPurchaseStatus(
            info: PurchaseData, callback: PurchaseStatusApiTask.PurchaseStatusCallback,
            listener: IabListener.OnConsumeFinishedListener?,
        ) = callback.onResult(check(info), info, listener)
    }

    /** A paying store, set by test code only: a buy makes a signed purchase that is then owned until consumed. */
    private inner class PayingStore : IInAppBillingService.Store {
        val owned = LinkedHashMap<String, Array<String>>()
        val consumed = ArrayList<String>()
        var lastBuy: Array<String>? = null

        fun own(sku: String, token: String) = purchaseJson(sku, token).let { json ->
            arrayOf(sku, json, sign(json)).also { owned[token] = it }
        }

        override fun buy(packageName: String, sku: String, type: String, developerPayload: String?): PendingIntent {
            lastBuy = own(sku, "token-${owned.size + consumed.size + 1}")
            return PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE)
        }

        override fun owned(type: String): List<Array<String>> = if (type == "inapp") owned.values.toList() else emptyList()

        override fun consume(purchaseToken: String): Int =
            if (owned.remove(purchaseToken) != null) 0.also { consumed += purchaseToken } else 8
    }

    @After
    fun tearDown() {
        IInAppBillingService.Stub.setStore(null)
        check = { PaymentTaskResult.serverResult(200) }
    }

    private fun purchaseScreen(sku: String) = Robolectric.buildActivity(
        TestPurchaseActivity::class.java,
        BasePurchaseActivity.getPurchaseIntent(context, TestPurchaseActivity::class.java,
            BasePurchaseActivity.getPurchaseBundle(PurchaseType.inapp, sku)),
    ).setup().get()

    private fun resultOf(activity: Activity): Pair<Int, Bundle?> = shadowOf(activity).let {
        it.resultCode to it.resultIntent?.getBundleExtra(BasePurchaseActivity.KEY_BUNDLE)
    }

    // Job: buy a consumable item; the stand-in answers unpaid, so the screen ends as a cancel.
    @Test
    fun unpaidStoreEndsThePurchaseAsCancel() {
        val checked = ArrayList<PurchaseData>()
        check = { checked += it; PaymentTaskResult.serverResult(200) }
        val activity = purchaseScreen("coin.100")
        eventually { activity.isFinishing }
        val (code, bundle) = resultOf(activity)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("coin.100", bundle!!.getString(BasePurchaseActivity.KEY_BUNDLE_PURCHASE_SKU))
        assertEquals(context.getString(R.string.__lib_purchase_billing_status_user_canceled),
            bundle.getString(BasePurchaseActivity.KEY_BUNDLE_RESULT_ERROR_MESSAGE))
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        assertTrue(checked.isEmpty())
    }

    // Rule: a purchase screen asked for no sku ends as failed, with the error in a result bundle.
    @Test
    fun aRequestWithoutASkuEndsAsFailed() {
        val activity = purchaseScreen("")
        assertTrue(activity.isFinishing)
        val (code, bundle) = resultOf(activity)
        assertEquals(BasePurchaseActivity.RESULT_FAILED, code)
        assertEquals("[purchase] checkIntent false", bundle!!.getString(BasePurchaseActivity.KEY_BUNDLE_RESULT_ERROR_MESSAGE))
    }

    // The stand-in's own answers without a paying store: billing supported, prices, nothing owned,
    // every buy refused as USER_CANCELED, nothing to consume.
    @Test
    fun standInAnswersUnpaid() {
        val service = IInAppBillingService.Stub.asInterface(null)
        assertEquals(0, service.isBillingSupported(3, context.packageName, "inapp"))
        val details = service.getSkuDetails(3, context.packageName, "inapp",
            Bundle().apply { putStringArrayList("ITEM_ID_LIST", arrayListOf("coin.100")) })
        assertEquals("\u00a5120", JSONObject(details.getStringArrayList("DETAILS_LIST")!![0]).getString("price"))
        val buy = service.getBuyIntent(3, context.packageName, "coin.100", "inapp", "")
        assertEquals(1, buy.getInt("RESPONSE_CODE"))
        assertFalse(buy.containsKey("BUY_INTENT"))
        assertTrue(service.getPurchases(3, context.packageName, "inapp", null)
            .getStringArrayList("INAPP_PURCHASE_DATA_LIST")!!.isEmpty())
        assertEquals(8, service.consumePurchase(3, context.packageName, "token-1"))
    }

    // Job: buy a consumable item, paid (test store): the buy screen's signed purchase is checked by the
    // server, then consumed; the purchase audit log keeps one row per order.
    @Test
    fun paidPurchaseIsCheckedThenConsumedAndLogged() {
        val store = PayingStore().also { IInAppBillingService.Stub.setStore(it) }
        val checked = ArrayList<String>()
        check = { info ->
            assertFalse("checked before consumed", info.token in store.consumed)
            checked += info.sku; PaymentTaskResult.serverResult(200)
        }
        val activity = purchaseScreen("coin.500")
        eventually { shadowOf(activity).lastIntentSenderRequest != null }
        val (_, json, signature) = store.lastBuy!!
        activity.onActivityResult(BasePurchaseActivity.REQUEST_CODE, Activity.RESULT_OK, Intent()
            .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature))
        eventually { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, resultOf(activity).first)
        assertEquals(listOf("coin.500"), checked)
        assertEquals(listOf("token-1"), store.consumed)

        val rows = PaymentStateModel(context).all().filter { it.orderId == "GPA.token-1" }
        assertEquals(1, rows.size)
        assertEquals(PaymentState.DEFAULT_VALUE_STATUS, rows[0].status)
        assertEquals(json, rows[0].originalData)
        assertTrue(PaymentState.createGsonBuilder().create().toJson(rows).contains("GPA.token-1"))
    }

    // Rule: a purchase is consumed only after the server accepts it; otherwise the screen ends in
    // error with the server's text and the item stays owned for a later try.
    @Test
    fun refusedCheckLeavesTheLeftoverOwned() {
        val store = PayingStore().also { IInAppBillingService.Stub.setStore(it) }
        store.own("coin.100", "left-1")
        check = { PaymentTaskResult.serverResult(400) }
        val activity = purchaseScreen("coin.100")
        eventually { activity.isFinishing }
        val (code, bundle) = resultOf(activity)
        assertEquals(BasePurchaseActivity.RESULT_FAILED, code)
        assertEquals(context.getString(R.string.__lib_purchase_http_status_400),
            bundle!!.getString(BasePurchaseActivity.KEY_BUNDLE_RESULT_ERROR_MESSAGE))
        assertTrue(store.consumed.isEmpty())
        assertNull("no new purchase while a leftover is owned", store.lastBuy)
    }

    // Rule: purchase data is parsed from Play's JSON and accepted only with a signature that verifies
    // against the app's key (R.string.payment_public_key).
    @Test
    fun purchaseDataAndItsSignatureCheck() {
        val json = purchaseJson("coin.100", "token-9", orderId = "GPA.9")
        val data = PurchaseData(PurchaseType.inapp.toString(), json, sign(json))
        assertEquals("coin.100", data.sku)
        assertEquals("token-9", data.token)
        assertEquals("GPA.9", data.orderId)
        assertEquals(0, data.purchaseState)
        assertEquals(json, data.originalJson)

        val key = PaymentSettings.getBase64PublicKey(withTestKey(context))
        assertEquals(publicKey, key)
        assertTrue(Security.verifyPurchase(key, json, sign(json)))
        assertFalse(Security.verifyPurchase(key, json.replace("coin.100", "coin.999"), sign(json)))
        assertFalse(Security.verifyPurchase(key, json, ""))
        // the placeholder key that the build ships is a public key without our private key
        assertFalse(Security.verifyPurchase(PaymentSettings.getBase64PublicKey(context), json, sign(json)))
    }

    // Job: SKU prices are fetched from the billing service and cached encrypted on disk, so a new
    // task answers before its first update.
    @Test
    fun skuPricesAreCachedEncrypted() {
        val key = PaymentSettings.getBase64PublicKey(context)
        val task = SkuListTask(context, key)
        task.updateAsync("coin.100", "coin.500")
        eventually { task.getSkuInfo("coin.500") != null && File(context.cacheDir, ".sku_list_task.dat").exists() }
        assertEquals("\u00a5120", task.getSkuInfo("coin.100")!!.price)
        assertEquals("coin.500", task.getSkuInfo("coin.500")!!.title)
        val cache = File(context.cacheDir, ".sku_list_task.dat").readText()
        assertFalse(cache.contains("coin.100"))

        val later = SkuListTask(context, key)
        assertEquals("\u00a5120", later.getSkuInfo("coin.500")!!.price)
        assertNull(later.getSkuInfo("coin.999"))
        assertNotNull(Security.getDecryptData(context, "0123456789abcdef", cache))
        assertNull(Security.getDecryptData(context, "fedcba9876543210", cache))
    }

    /** The app's session at the game-server stand-in, and the older code's device registration there. */
    private fun signedIn() {
        StandIns.boot()
        // a new device: the older classes' cached instances go with the old one
        AuthInfo.clearInstance()
        KeyInfo.clearInstance()
        AppInfoManager.clear()
        // an installed app has a signing certificate; the older code's local key is made from it
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(android.content.pm.Signature("3082010a0282010100c0ffee"))
        assertTrue(Authorizer(context).doAuthorize())
    }

    private fun post(client: AppPaymentPostClient, info: PurchaseData): PaymentTaskResult {
        var answer: PaymentTaskResult? = null
        client.checkPurchaseStatus(info, { result, _, _ -> answer = result }, null)
        eventually { answer != null }
        return answer!!
    }

    // Job: send a purchase receipt to the server: the raw purchase JSON is posted with the auth
    // headers to /api/payment/android/purchase; the server's status becomes the check's result.
    @Test
    fun purchaseDataIsPostedToTheServer() {
        signedIn()
        val url = StandIns.urls.game + PaymentSettings.kPURCHASE_POST_URL
        assertEquals(url, AppConfig.getString("INDEX_URL") + PaymentSettings.kPURCHASE_POST_URL)
        val client = AppPaymentPostClient(context, url)
        val json = purchaseJson("coin.100", "posted-1")
        val accepted = post(client, PurchaseData("inapp", json, sign(json)))
        assertTrue(accepted.isSuccess)
        assertEquals(PaymentTaskResult.HTTP_STATUS_200_OK, accepted.responseCode)
        assertEquals("coin.100", StandIns.state.purchases["posted-1"]!!.second.toString().let { JSONObject(it).getString("productId") })

        val foreign = purchaseJson("coin.100", "posted-2").replace("jp.dorravel.loc.torsania", "other.app")
        val refused = post(client, PurchaseData("inapp", foreign, sign(foreign)))
        assertFalse(refused.isSuccess)
        assertEquals(PaymentTaskResult.HTTP_STATUS_400_BAD_REQUEST, refused.responseCode)
        assertNull(StandIns.state.purchases["posted-2"])
    }

    // Job: restore purchases owned but not consumed (paid leftovers, test store): each is sent to the
    // server, then consumed; the caller's listener gets a restore result.
    @Test
    fun restoreSendsAndConsumesLeftovers() {
        signedIn()
        val store = PayingStore().also { IInAppBillingService.Stub.setStore(it) }
        store.own("coin.100", "left-2")
        var outcome: PaymentTaskResult? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppPaymentRestoreTask(withTestKey(context)).execute(activity, object : PaymentTask.OnPurchaseFinishListener {
            override fun onSuccess(result: PaymentTaskResult) { outcome = result }
            override fun onError(result: PaymentTaskResult) { outcome = result }
            override fun onCancel(result: PaymentTaskResult) { outcome = result }
        })
        eventually { outcome != null }
        assertTrue(outcome!!.isSuccess && outcome!!.isRestored)
        assertEquals(listOf("coin.100"), outcome!!.processedSkuList)
        assertEquals(listOf("left-2"), store.consumed)
        assertNotNull(StandIns.state.purchases["left-2"])
    }
}
