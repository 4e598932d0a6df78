package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
* Object payload for an external Bonds account
*/
@Serializable
data class BondsAccountPayload(
    @SerialName("id") val id: Int? = null,
    @SerialName("platform_id") val platform_id: Int? = null,
    @SerialName("user_id") val user_id: String? = null,
    val meta: Map<String, String>? = null,
    val message: String? = null
)
