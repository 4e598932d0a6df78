package jp.dorravel.loc.torsania.app.info

import android.content.Context
import com.torsania.security.DeviceFingerprint

/**
 * The device id that the app registers with and sends as X-Denco-DeviceId: the same device hash as
 * the newer code's (DeviceFingerprint), worked out once per instance.
 */
class AppInfoManager private constructor() {

    private var deviceId: String? = null

    @Synchronized
    fun getDeviceId(context: Context): String =
        deviceId ?: DeviceFingerprint.getDeviceHash().also { deviceId = it }

    companion object {
        private var instance: AppInfoManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AppInfoManager = instance ?: AppInfoManager().also { instance = it }

        /**
         * Drops the instance, so the next one works the id out again.
         */
        @JvmStatic
        @Synchronized
        fun clear() {
            instance = null
        }
    }
}
