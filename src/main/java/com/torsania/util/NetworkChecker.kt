/*
 * Reports whether the active network is connected. It gives false when the session holds no
 * context or there is no active network.
 */
package com.torsania.util

import android.content.Context
import android.net.ConnectivityManager
import com.torsania.headers.AppSession

object NetworkChecker {
    fun isOnline(): Boolean {
        val context = AppSession.getInstance().getContextRef().get() ?: return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
