package jp.dorravel.loc.torsania.app.model.api

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.torsania.util.AppInfo
import jp.dorravel.loc.torsania.R
import org.json.JSONException
import org.json.JSONObject

/**
 * The app version that the store answer of /api/versions (ApiLoader) requires: an update is
 * required while this build's version is older. The alert sends the user to the store.
 */
object ForceUpdateCheck {
    const val PATH = "/api/versions"

    private var requiredVersion: String? = null

    /**
     * Reads contents.app_version; false when the answer cannot be read.
     */
    @JvmStatic
    fun saveResponse(body: String): Boolean {
        return try {
            requiredVersion = JSONObject(body).getJSONObject("contents").optString("app_version").ifEmpty { null }
            true
        } catch (e: JSONException) {
            false
        }
    }

    @JvmStatic
    fun isUpdateRequired(): Boolean {
        val wanted = requiredVersion?.split(".")?.map { it.toIntOrNull() ?: 0 } ?: return false
        val own = AppInfo.versionName.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(own.size, wanted.size)) {
            val diff = own.getOrElse(i) { 0 } - wanted.getOrElse(i) { 0 }
            if (diff != 0) return diff < 0
        }
        return false
    }

    /**
     * Not cancelable: its only button opens the app's store page.
     */
    @JvmStatic
    fun showUpdateAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.force_update_message)
            .setCancelable(false)
            .setPositiveButton(R.string.force_update_button) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.packageName)))
            }
            .show()
    }
}
