package com.torsania.security

import android.os.Build
import com.torsania.util.DeviceIdentifier
import com.torsania.util.HmacSigner

object DeviceFingerprint {
    /**
     * Hashes the device identifier, device name and manufacturer joined by ",".
     */
    fun getDeviceHash(): String {
        val deviceInfo = listOf(
            DeviceIdentifier.androidId,
            Build.DEVICE,
            Build.MANUFACTURER
        ).joinToString(",")
        return HmacSigner.digest(deviceInfo)
    }
}
