/*
 * Serializable payload holding an optional nested token and its integer expiry value.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.Serializable

@Serializable
data class BondsTokenPayload(
    val contents: ContentData? = null,
) {
    @Serializable
    data class ContentData(
        val expired_at: Int,
        val token: String,
    )
}
