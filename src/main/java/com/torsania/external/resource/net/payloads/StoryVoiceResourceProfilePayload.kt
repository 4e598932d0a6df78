/*
 * Decodes content entries plus an optional error map and notifications; all three are null when
 * absent.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryVoiceResourceProfilePayload(
    val contents: List<ContentData>? = null,
    val error: Map<String, String>? = null,
    val notifications: List<String>? = null
) {

    /**
     * Requires key, version and url; if any is missing, decoding fails.
     */
    @Serializable
    data class ContentData(
        @SerialName("key")
        val fileName: String,
        val version: String,
        val url: String
    )
}
