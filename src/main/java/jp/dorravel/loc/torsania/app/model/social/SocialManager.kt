package jp.dorravel.loc.torsania.app.model.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torsania.external.resource.net.AccessToken
import com.torsania.external.resource.net.Account
import com.torsania.external.resource.net.ConsumerKey
import com.torsania.external.resource.net.TweetFailedException
import com.torsania.external.resource.net.TwitterClient
import com.torsania.headers.AppSession
import com.torsania.util.DigestSigner
import com.torsania.util.FileUtils
import de.greenrobot.event.EventBus
import java.util.concurrent.Executors
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.JsObjectEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase
import jp.dorravel.loc.torsania.app.event.StartActivityEvent
import jp.dorravel.loc.torsania.app.event.ToastEvent
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.model.auth.Authorizer
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

/**
 * The Twitter account of the app user. Signing in goes through the browser (OAuth) and comes back
 * to handleIntent with the verifier; it is made either to link the app account to the Twitter
 * account through Bonds (backup) or to take over the app account linked to it (refresh: the next
 * registration carries the Twitter account, see buildRequestBody). The signed-in account is kept
 * for tweets. Network work runs on one background thread.
 */
class SocialManager private constructor(private val context: Context) {

    private enum class Purpose { BACKUP, REFRESH }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val worker = Executors.newSingleThreadExecutor()
    private var client: TwitterClient? = null
    private var purpose: Purpose? = null
    // The account signed in for a take-over, until the registration that carries it
    private var takeOver: Account? = null

    fun isConnected(): Boolean = prefs.getString(KEY_USER_ID, null) != null

    fun hasAccessToken(): Boolean = accessToken() != null

    fun backup() = signIn(Purpose.BACKUP)

    fun refresh() = signIn(Purpose.REFRESH)

    private fun signIn(purpose: Purpose) {
        worker.execute {
            try {
                val client = TwitterClient().apply { configure(consumerKey().consumerKey, consumerKey().consumerSecret) }
                val url = client.requestAuthorizationUrl(CALLBACK_URL)
                this.client = client
                this.purpose = purpose
                EventBus.getDefault().post(StartActivityEvent(Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            } catch (e: Exception) {
                AppLog.loge(AppLogChannel.ERROR, "SocialManager: sign-in failed: %s", e.toString())
            }
        }
    }

    /**
     * Takes the sign-in callback (CALLBACK_URL with oauth_verifier); other intents are ignored.
     */
    fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (!uri.toString().startsWith(CALLBACK_URL)) return
        val verifier = uri.getQueryParameter("oauth_verifier") ?: return
        val client = client ?: return
        val purpose = purpose ?: return
        this.client = null
        this.purpose = null
        worker.execute {
            try {
                val account = client.verifyAccessToken(verifier)
                prefs.edit()
                    .putString(KEY_USER_ID, account.id)
                    .putString(KEY_SCREEN_NAME, account.screenName)
                    .putString(KEY_TOKEN, account.token.token)
                    .putString(KEY_TOKEN_SECRET, account.token.tokenSecret)
                    .apply()
                when (purpose) {
                    Purpose.BACKUP ->
                        UserDataLink(context, PLATFORM_NAME, account.screenName, account.id).requestOneTimeToken()
                    Purpose.REFRESH -> takeOver(account)
                }
            } catch (e: Exception) {
                AppLog.loge(AppLogChannel.ERROR, "SocialManager: sign-in failed: %s", e.toString())
            }
        }
    }

    // Registers this device again with the Twitter account, so the server answers with the app
    // account linked to it, then opens the game with that account.
    private fun takeOver(account: Account) {
        takeOver = account
        try {
            Authorizer(context).doAuthorize()
            EventBus.getDefault().post(JsObjectEvent(JsObjectEventCase.REPLACE_WEBVIEW))
        } catch (e: Exception) {
            AppLog.loge(AppLogChannel.ERROR, "SocialManager: take-over failed: %s", e.toString())
            Config.getStrings(context, ConfigStrings.AUTH_FAILED_MESSAGE)?.let { EventBus.getDefault().post(ToastEvent(it)) }
        } finally {
            takeOver = null
        }
    }

    fun sendMessage(message: String) {
        val token = accessToken() ?: return
        worker.execute {
            val result = try {
                TwitterClient().postTweet(message, consumerKey(), token)
                ConfigStrings.TWITTER_MESSAGE_POST_SUCCESS
            } catch (e: TweetFailedException) {
                if (e.code == TWITTER_ERROR_DUPLICATE) ConfigStrings.TWITTER_MESSAGE_POST_DUPLICATE
                else ConfigStrings.TWITTER_MESSAGE_POST_UNKNOWN_ERROR
            }
            Config.getStrings(context, result)?.let { EventBus.getDefault().post(ToastEvent(it)) }
        }
    }

    /**
     * Forgets the signed-in Twitter account.
     */
    fun disconnect() {
        prefs.edit().clear().apply()
    }

    /**
     * A new app user starts: nothing of an earlier sign-in or Twitter account carries over.
     */
    fun notifyNewGameStart() {
        client = null
        purpose = null
        takeOver = null
        disconnect()
    }

    private fun accessToken(): AccessToken? {
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val secret = prefs.getString(KEY_TOKEN_SECRET, null) ?: return null
        return AccessToken(token, secret)
    }

    private fun consumerKey() = ConsumerKey(
        FileUtils.readSecret(context.getString(R.string.twitter_consumer_key), DigestSigner.digestKey),
        FileUtils.readSecret(context.getString(R.string.twitter_consumer_secret_key), DigestSigner.digestKey))

    companion object {
        const val PLATFORM_NAME = "twitter"
        const val CALLBACK_URL = "exampleapp://callback.example/twitterResult"
        private const val TWITTER_ERROR_DUPLICATE = 187
        private const val PREF_NAME = "pref_social"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SCREEN_NAME = "screen_name"
        private const val KEY_TOKEN = "token"
        private const val KEY_TOKEN_SECRET = "token_secret"

        private var instance: SocialManager? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            if (instance == null) instance = SocialManager(context.applicationContext)
        }

        /**
         * Makes the instance with the session's context when init(Context) has not run.
         */
        @JvmStatic
        fun init() {
            if (instance == null) AppSession.getInstance().getContextRef().get()?.let { init(it) }
        }

        @JvmStatic
        fun getInstance(): SocialManager {
            init()
            return instance!!
        }

        /**
         * The registration fields (/auth/native/register) besides device_id: empty, or during a
         * take-over the Twitter account, signed with the auth info's nonce.
         */
        @JvmStatic
        fun buildRequestBody(authInfo: AuthInfo): HashMap<String, String> {
            val body = HashMap<String, String>()
            val account = instance?.takeOver ?: return body
            body["platform"] = PLATFORM_NAME
            body["platform_id"] = account.id
            body["platform_nickname"] = account.screenName
            body["platform_token"] = account.token.token
            body["platform_token_secret"] = account.token.tokenSecret
            body["platform_nonce"] = authInfo.nonce
            body["platform_signature"] = authInfo.getPlatformSignature(
                account.id, account.screenName, account.token.token, account.token.tokenSecret)
            return body
        }
    }
}
