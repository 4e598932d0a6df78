package com.torsania.util

import android.provider.Settings
import com.torsania.headers.AppSession

object DeviceIdentifier {
    /**
     * The device's ANDROID_ID; empty while no session context is available.
     */
    val androidId: String
        get() {
            val context = AppSession.getInstance().getContextRef().get() ?: return ""
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
}
