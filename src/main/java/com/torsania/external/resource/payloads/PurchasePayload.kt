package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding JSON without "message" fails.
 */
@Serializable
data class PurchasePayload(
    val message: String
)
