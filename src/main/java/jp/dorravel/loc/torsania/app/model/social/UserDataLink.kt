/*
 * Links this app's user, identified by the device rid, to an external social account through the
 * Bonds service. requestOneTimeToken starts the flow: it fetches a token over Volley, builds the
 * client and then chains background tasks that look up, register, conflict-check and link the two
 * accounts. When an existing link is found, the flow pauses on a confirmation dialog posted to
 * EventBus and resumes from the user's choice. The platform, user and account fields are filled
 * step by step and read by later steps.
 */
package jp.dorravel.loc.torsania.app.model.social

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import de.greenrobot.event.EventBus
import java.io.IOException
import jp.dorravel.lib.bonds.Bonds
import jp.dorravel.lib.bonds.BondsAccount
import jp.dorravel.lib.bonds.BondsClient
import jp.dorravel.lib.bonds.BondsListener
import jp.dorravel.lib.bonds.BondsPlatform
import jp.dorravel.lib.bonds.BondsUser
import jp.dorravel.lib.bonds.exception.RequestFailureException
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * bonds関連
 *
 */
class UserDataLink(
        private val context: Context, private val platformName: String,
        private val platformNickName: String, private val platformId: String) {
    /**
     * Appended to the configured INDEX_URL to form the token endpoint.
     */
    private val TOKEN_GET_PATH = "/api/bonds/token"
    /**
     * The Bonds platform for this app's own users, paired with the device rid in registerBonds.
     */
    private val BONDS_PLATFORM_NAME = "denco:native"
    /**
     * Set only by initBondsClient once a token arrives, so every Bonds step must run after the
     * token response.
     */
    private lateinit var client: BondsClient
    /**
     * Despite the name, holds the user for whatever platform platformName names, keyed by
     * platformId.
     */
    private var twitterUser: BondsUser? = null
    private var appUser: BondsUser? = null
    private var twitterPlatform: BondsPlatform? = null
    private var appPlatform: BondsPlatform? = null
    /**
     * Filled by registerAccount and consumed by link.
     */
    private var appAccount: BondsAccount? = null
    private var socialAccount: BondsAccount? = null
    private val REQUEST_TAG = "BONDS"

    /**
     * 使い捨てのトークンを取得
     */
    fun requestOneTimeToken() {
        // Progress stays visible across every async step and is hidden when a step fails or after
        // linking succeeds.
        showProgress()
        val inAppUrl = AppConfig.getString("INDEX_URL") + TOKEN_GET_PATH
        val factory = getRequestBuilderFactory(context)
        try {
            val builder = factory.create()
            builder.setUrlBase(inAppUrl)
            builder.setMethod(Request.Method.GET)
            val request = builder.createStringRequest(
                    object : Response.Listener<String> {
                        override fun onResponse(result: String?) {
                            try {
                                // Expects the token at contents.token; a missing key or malformed
                                // body throws JSONException, which only hides progress.
                                val json = JSONObject(result)
                                val jsonObj = json.getJSONObject("contents")
                                val token = jsonObj.getString("token")
                                // The client must exist before registerBonds, because its
                                // background task uses it immediately.
                                initBondsClient(token)
                                registerBonds()
                            } catch (e: JSONException) {
                                hideProgress()
                            }
                        }
                    },
                    object : Response.ErrorListener {
                        override fun onErrorResponse(volleyError: VolleyError?) {
                            hideProgress()
                        }
                    })
            NetworkQueue.add(request, REQUEST_TAG)
        } catch (e: VolleyRequestBuildException) {
            hideProgress()
            e.printStackTrace()
        }
    }

    /**
     * 外部アプリケーションとのユーザーデータ紐付け処理
     */
    private fun registerBonds() {
        // Bonds client calls run off the main thread inside an AsyncTask.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val metaData = JsonObject()
                // The nickname travels as account metadata so that later lookups can show which
                // account is already linked.
                metaData.add("platform_nickname", JsonPrimitive(platformNickName))
                try {
                    twitterPlatform = client.fetchPlatform(platformName)
                    appPlatform = client.fetchPlatform(BONDS_PLATFORM_NAME)
                    twitterUser = Bonds.User(platformId, metaData)
                    appUser = Bonds.User(userRid, null)
                    // Looks up existing accounts; a null result for either one means this is a
                    // first-time user, and registration follows.
                    val checkAccount = client.fetchAccount(appPlatform, appUser)
                    val checkTwitterAccount = client.fetchAccount(twitterPlatform, twitterUser)
                    if (checkAccount != null && checkTwitterAccount != null) {
                        var resultNickName: String? = null
                        val accountList = client.fetchLinkedAccounts(checkAccount)
                        for (tempAccount in accountList) {
                            // Matches linked accounts by platform; if several match, the last one
                            // that has a nickname wins.
                            if (tempAccount.platformId == checkTwitterAccount.platformId) {
                                val resultJson = JSONObject(tempAccount.metaData.toString())
                                if (resultJson.has("platform_nickname")) {
                                    resultNickName = resultJson.getString("platform_nickname")
                                }
                            }
                        }
                        // Null means no linked account from that platform had a nickname, which is
                        // treated as not linked.
                        if (resultNickName == null) {
                            // 既にTwitterアカウントとは連携されていないのでTwitterアカウントと連携させる
                            registerAccount()
                        } else {
                            // 既にTwitterアカウントと連携されているので連携を続けるかを確認する
                            val strings = Config.getStrings(ConfigStrings.TWITTER_ALREADY_LINKED_IN_APP, resultNickName)
                            // Progress stays shown while the dialog is up; Yes re-runs
                            // registerAccount and No hides progress.
                            showRegisterAlertDialog(strings ?: "")
                        }
                    } else {
                        // 登録前の初回ユーザーならTwitterアカウントを紐付けする
                        registerAccount()
                    }
                } catch (e: RequestFailureException) {
                    e.printStackTrace()
                    hideProgress()
                } catch (e: IOException) {
                    e.printStackTrace()
                    hideProgress()
                } catch (e: Exception) {
                    // Any other failure, such as a JSONException while reading metadata, hides
                    // progress without logging.
                    hideProgress()
                }
                return null
            }
        }.execute()
    }

    /**
     * ユーザー登録処理
     */
    protected fun registerAccount() {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    // Called for new users and again after the user confirms relinking, so both
                    // accounts are always registered before the conflict check.
                    socialAccount = client.registerAccount(twitterPlatform, twitterUser)
                    appAccount = client.registerAccount(appPlatform, appUser)
                    var linkedToAnotherRid = false
                    // A conflict exists when the social account is linked to an account on the app
                    // platform with a different userId; for example, app userId "A" with a linked
                    // entry of userId "B".
                    val accountList = client.fetchLinkedAccounts(socialAccount)
                    for (tempAccount in accountList) {
                        if (tempAccount.platformId == appAccount?.platformId
                                && tempAccount.userId != appAccount?.userId) {
                            linkedToAnotherRid = true
                        }
                    }
                    if (linkedToAnotherRid) {
                        // 既にTwitterアカウントと別の人と紐付いている
                        val strings = Config.getStrings(ConfigStrings.TWITTER_ALREADY_LINKED_ANOTHER_RID, platformNickName)
                        // Yes links anyway through link() and No hides progress.
                        showTwitterAlertDialog(strings ?: "")
                    } else {
                        // Twitterアカウントと紐付けする
                        link()
                    }
                } catch (e: Exception) {
                    hideProgress()
                }
                return null
            }
        }.execute()
    }

    /**
     * 外部アプリケーションとの紐付け
     */
    private fun link() {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    // Success is not signalled by this return but by the listener set in
                    // initBondsClient; expire is reached only when link does not throw.
                    client.link(appAccount, socialAccount)
                    client.expire()
                } catch (e: Exception) {
                    hideProgress()
                }
                return null
            }
        }.execute()
    }

    private fun initBondsClient(token: String) {
        // Bonds base URL comes from config, separate from the token server's INDEX_URL.
        val baseUrl = AppConfig.getString("BONDS_URL")
        client = BondsClient(baseUrl, token)
        // 成功時のコールバック
        client.setListener(object : BondsListener {
            override fun bondsLinkSuccess() {
                // The only path that shows the success dialog.
                linkSuccess()
            }
        })
    }

    /**
     * ユーザーデータ連携のアラートを表示する
     * @param message 表示する文言
     */
    private fun showRegisterAlertDialog(message: String) {
        // Only posts an event; a subscriber elsewhere must show the dialog. Yes restarts at
        // registerAccount and No hides progress.
        EventBus.getDefault().post(AlertDialogEvent(
                message,
                Config.getStrings(ConfigStrings.DEFAULT_POSITIVE),
                Config.getStrings(ConfigStrings.DEFAULT_NAGATIVE),
                DialogInterface.OnClickListener { dialog, which -> registerAccount() },
                DialogInterface.OnClickListener { dialog, which -> hideProgress() }))
    }

    /**
     * ユーザーデータ連携のアラートを表示する
     * @param message 表示する文言
     */
    private fun showTwitterAlertDialog(message: String) {
        // Yes goes straight to link and skips the conflict check that led here.
        EventBus.getDefault().post(AlertDialogEvent(
                message,
                Config.getStrings(ConfigStrings.DEFAULT_POSITIVE),
                Config.getStrings(ConfigStrings.DEFAULT_NAGATIVE),
                DialogInterface.OnClickListener { dialog, which -> link() },
                DialogInterface.OnClickListener { dialog, which -> hideProgress() }))
    }

    /**
     * Has only a Done button, which hides progress; the positive label and listener are null.
     */
    private fun showDataLinkSuccessAlertDialog(message: String) {
        EventBus.getDefault().post(AlertDialogEvent(
                message,
                null,
                Config.getStrings(ConfigStrings.DEFAULT_DONE),
                null,
                DialogInterface.OnClickListener { dialog, which -> hideProgress() }))
    }

    private fun linkSuccess() {
        val strings = Config.getStrings(ConfigStrings.BONDS_LINK_SUCCESS_MESSAGE)
        showDataLinkSuccessAlertDialog(strings ?: "")
        // Progress is hidden here already, so pressing Done posts a second hide.
        hideProgress()
    }

    private fun showProgress() {
        EventBus.getDefault().post(JsObjectEvent(JsObjectEventCase.SHOW_PROGRESS))
    }

    private fun hideProgress() {
        EventBus.getDefault().post(JsObjectEvent(JsObjectEventCase.HIDE_PROGRESS))
    }

    private fun getRequestBuilderFactory(context: Context): VolleyRequestBuilderFactory {
        // Returns a new factory on each call, built on the context passed in.
        return ProjectRequestBuilderFactory(context)
    }

    /**
     * ユーザーのridを取得する
     * @return user rid
     */
    private val userRid: String
        get() = DeviceIdProvider(context).userRid
}
