/*
 * Holds a serializable platform entry; absent id or name decode as null, and absent connected_fg
 * as false.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlatformPayloadData(
    val id: String? = null,
    val name: String? = null,
    @SerialName("connected_fg")
    val isConnected: Boolean = false
)
