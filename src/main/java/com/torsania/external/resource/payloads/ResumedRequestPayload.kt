package com.torsania.external.resource.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps stay plain strings; no format is checked when encoding or decoding.
 */
@Serializable
data class ResumedRequestPayload(
    @SerialName("paused_at")
    val pausedAt: String,
    @SerialName("resumed_at")
    val resumedAt: String
) {
    // Encodes this payload as a JSON string using the library's default JSON instance
    fun toJson(): String = kotlinx.serialization.json.Json.encodeToString(serializer(), this)
}
