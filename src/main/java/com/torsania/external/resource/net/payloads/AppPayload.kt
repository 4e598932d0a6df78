/*
 * Serializable response whose contents, error map and notification list each default to null when
 * their key is absent.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppPayload(
    val contents: ContentData? = null,
    val error: Map<String, String>? = null,
    val notifications: List<String>? = null
) {
    @Serializable
    data class ContentData(
        @SerialName("device_info") val deviceInfo: Map<String, String>,
        @SerialName("yoshiko_style") val yoshikoStyle: String,
        @SerialName("app_version") val appVersion: String?,
        val platform: String,
        val environment: Map<String, String>
    )
}
