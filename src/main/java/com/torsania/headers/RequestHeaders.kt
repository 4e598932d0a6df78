package com.torsania.headers

import com.torsania.data.entity.AccountEntity
import com.torsania.util.AppInfo
import com.torsania.util.DeviceIdentifier
import com.torsania.util.DigestSigner
import com.torsania.util.HmacSigner
import com.torsania.util.NonceGenerator

object RequestHeaders {
    fun buildHeaders(): Map<String, String> {
        val account = AccountManager.session.account
        val headers = mutableMapOf<String, String>(
            "X-Denco-AppVersion" to AppInfo.version,
            "X-Denco-DeviceId" to account.deviceId,
            "X-Denco-Adid" to (AccountManager.session.userEmail ?: ""),
            "X-Denco-Gps-Adid" to (AccountManager.session.userName ?: ""),
            "X-Denco-Android-ID" to DeviceIdentifier.androidId
        )

        headers.putAll(buildSignedHeaders(account))
        return headers
    }

    private fun buildSignedHeaders(account: AccountEntity): Map<String, String> {
        val nonce = NonceGenerator.generate()

        val x = mapOf<String, String>(
            "X-Denco-Nonce" to nonce,
            "X-Denco-Token" to account.uuidHash,
            "X-Denco-Signature" to HmacSigner.Digest.sign(DigestSigner.signWithNonce(nonce), account.uuidHash)
        )
        return x;
    }
}
