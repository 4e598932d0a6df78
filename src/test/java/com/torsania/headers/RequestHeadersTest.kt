/*
 * Builds the request headers twice after filling in the account, the session's ad ids and the
 * digest key. It checks the exact set of header names, the plain values copied from that state,
 * and that each signature is HmacSigner.hmac of DigestSigner.signWithNonce over that map's own
 * nonce, with the account's token as the second argument.
 */
package com.torsania.headers

import org.robolectric.RuntimeEnvironment
import com.torsania.data.entity.AccountEntity
import com.torsania.di.ServiceLocator
import com.torsania.util.DigestSigner
import com.torsania.util.HmacSigner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestHeadersTest {

    @Test
    fun signedHeadersFollowTheNonceAndTheKey() {
        AppSession.initialize(RuntimeEnvironment.getApplication())
        ServiceLocator.accountState.setAccount(AccountEntity("rid-1", "device-1", "uuid-hash-1"))
        AppSession.getInstance().adjustId = "adjust-1"
        AppSession.getInstance().advertisingId = "gps-1"
        DigestSigner.digestKey = "key-1"

        val first = RequestHeaders.buildHeaders()
        val second = RequestHeaders.buildHeaders()

        assertEquals(
            setOf(
                "X-Denco-AppVersion", "X-Denco-DeviceId", "X-Denco-Adid", "X-Denco-Gps-Adid",
                "X-Denco-Android-ID", "X-Denco-Nonce", "X-Denco-Token", "X-Denco-Signature"
            ),
            first.keys
        )
        assertEquals("device-1", first["X-Denco-DeviceId"])
        assertEquals("adjust-1", first["X-Denco-Adid"])
        assertEquals("gps-1", first["X-Denco-Gps-Adid"])
        assertEquals("uuid-hash-1", first["X-Denco-Token"])
        // The signature is recomputed from the nonce each map carries, so the check holds whatever
        // nonce was drawn.
        for (headers in listOf(first, second)) {
            val nonce = headers.getValue("X-Denco-Nonce")
            assertEquals(
                HmacSigner.hmac(DigestSigner.signWithNonce(nonce), "uuid-hash-1"),
                headers["X-Denco-Signature"]
            )
        }
        // Two calls must draw different nonces, and because the signature follows the nonce, the
        // signatures must differ too.
        assertNotEquals(first["X-Denco-Nonce"], second["X-Denco-Nonce"])
        assertNotEquals(first["X-Denco-Signature"], second["X-Denco-Signature"])
    }
}
