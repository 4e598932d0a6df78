/*
 * Holds the payment callback URL and encodes it as a JSON object for JavaScript emits.
 */
package com.torsania.external.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PaymentRequestEntity(
    val callback_url: String,
) {
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
