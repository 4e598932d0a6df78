/*
 * Strings become UTF-8 bytes before hashing. hex writes two digits per byte, so a SHA-256 result
 * is 64 characters; byte -1, for example, becomes "ff".
 */
package com.torsania.util

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 and SHA-256, as lower-case hex.
 */
object HmacSigner {
    fun hmac(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return hex(mac.doFinal(data.toByteArray()))
    }

    fun digest(data: String): String {
        return hex(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()))
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
