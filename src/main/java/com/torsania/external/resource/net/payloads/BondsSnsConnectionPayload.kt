/*
 * Holds a serializable payload whose contents map four JSON keys, three with a native suffix plus
 * twitter, each onto a PlatformPayloadData.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BondsSnsConnectionPayload(
    val contents: ContentData
) {
    /**
     * None of these properties has a default or is nullable, so kotlinx.serialization rejects
     * input missing any of the four keys.
     */
    @Serializable
    data class ContentData(
        @SerialName("rock:native") val rock: PlatformPayloadData,
        @SerialName("ekidash:native") val ekidash: PlatformPayloadData,
        @SerialName("siro:native") val siro: PlatformPayloadData,
        val twitter: PlatformPayloadData
    )
}
