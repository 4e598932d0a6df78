/*
 * Builds the authentication headers for requests. getAuthorizeHeaders starts from an empty HashMap
 * and delegates to addAuthorizeHeaders. That method writes the token, nonce and signature from
 * AuthInfo, a fixed app version and a rooted flag, plus the device and Android IDs when a context
 * is given. The same map is then returned after its header names are logged.
 */
package jp.dorravel.loc.torsania.app.webkit.client

import android.content.Context
import android.provider.Settings

import com.google.gson.Gson

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AppInfoManager
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

object ProjectHeader {

    val X_PROJECT_TOKEN = "X-Denco-Token"
    val X_PROJECT_NONCE = "X-Denco-Nonce"
    val X_PROJECT_SIGNATURE = "X-Denco-Signature"
    val X_PROJECT_ROOTAVAILABLE = "X-Denco-GenuineDevice"
    val X_PROJECT_DEVICE_ID = "X-Denco-DeviceId"
    val X_PROJECT_ANDROID_ID = "X-Denco-Android-ID"
    val X_PROJECT_APPLICATION_VERSION = "X-Denco-AppVersion"

    @JvmStatic
    fun getAuthorizeHeaders(authInfo: AuthInfo, context: Context): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap<String, String>()
        return addAuthorizeHeaders(headers, authInfo, context)
    }

    @JvmStatic
    fun addAuthorizeHeaders(headers: Map<String, String>?, authInfo: AuthInfo, context: Context?): Map<String, String> {
        // Precondition: headers must be a non-null HashMap, since the cast throws otherwise; the
        // caller's map is filled in place and returned.
        val r = headers as HashMap<String, String>
        r[X_PROJECT_TOKEN] = authInfo.token
        r[X_PROJECT_NONCE] = authInfo.nonce
        r[X_PROJECT_SIGNATURE] = authInfo.uuidSign
        r[X_PROJECT_APPLICATION_VERSION] = "1.4.7"
        r[X_PROJECT_ROOTAVAILABLE] = AppConfig.isRooted.toString()
        // Without a context, the two device identifier headers are left out.
        context?.let { context_ ->
            r[X_PROJECT_DEVICE_ID] = AppInfoManager.getInstance().getDeviceId(context_)
            val androidId = Settings.Secure.getString(context_.contentResolver, Settings.Secure.ANDROID_ID)
            r[X_PROJECT_ANDROID_ID] = androidId
        }
        // Only header names are logged; values carry credentials
        AppLog.logd(AppLogChannel.DEBUG, "getAuthHeader : " + Gson().toJson(r.keys))
        return r
    }
}
