package com.torsania.security

import com.torsania.util.DigestSigner
import com.torsania.util.HmacSigner

object PlatformSignature {
    /**
     * Signs the concatenated platform id, nickname, token and token secret
     * with a key derived from the nonce.
     */
    fun sign(
        platformSignatureNonce: String,
        platformId: Long,
        platformNickname: String,
        token: String,
        tokenSecret: String
    ): String {
        val payload = platformId.toString() + "" +
            platformNickname + "" +
            token + "" +
            tokenSecret
        return HmacSigner.hmac(
            DigestSigner.signWithNonce(platformSignatureNonce),
            payload
        )
    }
}
