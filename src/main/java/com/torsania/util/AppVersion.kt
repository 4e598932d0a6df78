package com.torsania.util

import com.torsania.di.ServiceLocator

object AppVersion {
    /**
     * False when the server names an app version newer than this build's.
     */
    fun isValid(): Boolean {
        val required = ServiceLocator.appInfoState.appInfo.value?.appVersion ?: return true
        val own = AppInfo.versionName.split(".").map { it.toIntOrNull() ?: 0 }
        val wanted = required.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(own.size, wanted.size)) {
            val diff = own.getOrElse(i) { 0 } - wanted.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return true
    }
}
