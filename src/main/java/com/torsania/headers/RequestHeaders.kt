/*
 * Builds the headers sent with API requests from the shared AppSession account, the app version
 * and device identifiers, then adds a signed nonce, token and signature set.
 */
package com.torsania.headers

import com.torsania.data.entity.AccountEntity
import com.torsania.util.AppInfo
import com.torsania.util.DeviceIdentifier
import com.torsania.util.DigestSigner
import com.torsania.util.HmacSigner
import com.torsania.util.UniqueId

object RequestHeaders {
    fun buildHeaders(): Map<String, String> {
        val account = AppSession.getInstance().account
        // A missing adjust or advertising ID is sent as an empty string, so the header is always
        // present.
        val headers = mutableMapOf<String, String>(
            "X-Denco-AppVersion" to AppInfo.versionName,
            "X-Denco-DeviceId" to account.deviceId,
            "X-Denco-Adid" to (AppSession.getInstance().adjustId ?: ""),
            "X-Denco-Gps-Adid" to (AppSession.getInstance().advertisingId ?: ""),
            "X-Denco-Android-ID" to DeviceIdentifier.androidId
        )

        headers.putAll(buildSignedHeaders(account))
        return headers
    }

    private fun buildSignedHeaders(account: AccountEntity): Map<String, String> {
        // Each call makes a fresh nonce, so every header set carries its own signature.
        val nonce = UniqueId.create().toString()

        // The signature is the nonce run through DigestSigner, then HMAC'd with the account's
        // uuidHash, which is also sent as the token.
        return mapOf<String, String>(
            "X-Denco-Nonce" to nonce,
            "X-Denco-Token" to account.uuidHash,
            "X-Denco-Signature" to HmacSigner.hmac(DigestSigner.signWithNonce(nonce), account.uuidHash)
        )
    }
}
