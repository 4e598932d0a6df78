/*
 * Detects mock locations: from the ALLOW_MOCK_LOCATION secure setting below Android M, and from a
 * fix's own mock flag on API 18 and above.
 */
package jp.dorravel.loc.torsania.app.model.gps

import android.annotation.TargetApi
import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings

object DencoMockLocationChecker {

    @JvmStatic
    fun isMockLocation(context: Context) : Boolean {
        return isAllowMockLocation(context)
    }

    @JvmStatic
    private fun isAllowMockLocation(context: Context): Boolean {
        // From M on, the setting is not consulted and this returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false
        } else {
            // Only the value "1" counts as allowed.
            return (Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) as String)
                    .contentEquals("1")
        }
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun isMockLocationProvider(location: Location): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            location.isFromMockProvider
        } else {
            false
        }
    }
}
