/*
 * Builds a signed string by joining an HMAC key with a caller's nonce. The key comes from
 * digestKey and the app's first signing certificate. signature reads the certificate lazily
 * through the context held by AppSession. computeSignedKey caches the HMAC once both inputs are
 * present, and signWithNonce is the entry point. digestKey must be set before signing, or the key
 * part stays empty.
 */
package com.torsania.util

import android.content.pm.PackageManager
import android.os.Build
import com.torsania.headers.AppSession

object DigestSigner {
    var digestKey: String = ""
    /**
     * キー
     */
    private var signedKey: String = ""

    /**
     * 署名
     */
    var signature: String = ""
        get() {
            // Retried on every read while blank, so a signature that could not be read because no
            // context was held yet is picked up later.
            if (field.isNullOrBlank()) {
                this.readSignature()?.let {
                    field = it
                }
            }
            return field
        }
        private set

    private fun computeSignedKey(): String {
        // Computed once and cached; while digestKey or the signature is empty nothing is cached, so
        // a key set or a signature read later is still used.
        if (signedKey.isEmpty() && digestKey.isNotEmpty()) {
            val read = signature
            val key = HmacSigner.hmac(digestKey, read)
            if (read.isBlank()) return key
            signedKey = key
        }
        return signedKey
    }

    private fun readSignature(): String? {
        val context = AppSession
            .getInstance()
            .getContextRef()
            .get()?.applicationContext ?: return null
        // From API 28 the signingInfo API is used, and older releases fall back to the deprecated
        // signatures array; both take the first certificate as a string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo?.let { it.apkContentsSigners[0].toCharsString() }
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )?.signatures?.get(0)?.toCharsString()
        }
    }

    fun signWithNonce(nonce: String): String {
        // Example: with signed key K and nonce abc, the result is K;abc.
        return """${computeSignedKey()};$nonce"""
    }

}
