package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

/**
 * message has no default, so decoding JSON without "message" fails.
 */
@Serializable
data class PurchasePayload(
    val message: String
)
