/*
 * Registers this device's push token with the game server. saveToken builds a POST of the token to
 * INDEX_URL plus PATH and queues it. Only the success listener writes the token to the private
 * preferences, so isTokenRegistered turns true once the server accepts a token. That check looks
 * only at whether some token is stored, not whether it matches the current one.
 */
package jp.dorravel.loc.torsania.app.model.fcm

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException

/**
 * The push (FCM) token of this device: sent to the game server with the auth headers, and kept
 * once the server has taken it.
 */
object FcmTokenStore {
    private const val PATH = "/api/fcm/token"
    private const val PREF_NAME = "pref_fcm"
    private const val KEY_TOKEN = "registered_token"
    /**
     * Requests go to NetworkQueue under this tag, so NetworkQueue.cancelAll("fcm") reaches any
     * that are pending.
     */
    private const val REQUEST_TAG = "fcm"

    @JvmStatic
    fun isTokenRegistered(context: Context): Boolean =
        prefs(context).getString(KEY_TOKEN, null) != null

    @JvmStatic
    fun saveToken(token: String, context: Context) {
        // The success listener runs after the answer arrives, and it writes through this
        // application context, not the one passed in.
        val appContext = context.applicationContext
        try {
            val request = ProjectRequestBuilderFactory(appContext).create()
                .setUrlBase(AppConfig.getString("INDEX_URL") + PATH)
                .setMethod(Request.Method.POST)
                .putBodyParam("token", token)
                .createStringRequest(
                    Response.Listener { prefs(appContext).edit().putString(KEY_TOKEN, token).apply() },
                    Response.ErrorListener { error ->
                        AppLog.logd(AppLogChannel.ERROR, "FcmTokenStore: not registered: %s", error.toString())
                    })
            NetworkQueue.add(request, REQUEST_TAG)
        } catch (e: VolleyRequestBuildException) {
            // A request that cannot be built is only logged; nothing is sent or stored.
            AppLog.logd(AppLogChannel.ERROR, "FcmTokenStore: %s", e.message)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
