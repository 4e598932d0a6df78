/*
 * Registration body whose JSON keys come from @SerialName: uuidHash becomes uuid_hash and rid
 * becomes user_rid.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterPayload(
    @SerialName("uuid_hash")
    val uuidHash: String,
    @SerialName("user_rid")
    val rid: String,
)
