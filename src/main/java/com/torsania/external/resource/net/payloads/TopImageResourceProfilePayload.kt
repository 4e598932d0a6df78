/*
 * Describes a decoded JSON response holding image resource entries, an error map and notification
 * strings.
 */
package com.torsania.external.resource.net.payloads

import com.torsania.serializers.DencoDateSerializer
import com.torsania.util.DencoDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a response lacking that key still decodes.
 */
@Serializable
data class TopImageResourceProfilePayload(
    val contents: List<ContentData>? = null,
    val error: Map<String, String>? = null,
    val notifications: List<String>? = null
) {
    /**
     * Every key here is required because none has a default; hash maps to version and the date
     * keys decode through DencoDateSerializer.
     */
    @Serializable
    data class ContentData(
        @SerialName("name_en")
        val name: String,
        @SerialName("hash")
        val version: String,
        val url: String,
        @SerialName("show_fg")
        val isShow: Boolean,
        @SerialName("start_at")
        @Serializable(with = DencoDateSerializer::class)
        val start: DencoDate,
        @SerialName("end_at")
        @Serializable(with = DencoDateSerializer::class)
        val end: DencoDate
    )
}
