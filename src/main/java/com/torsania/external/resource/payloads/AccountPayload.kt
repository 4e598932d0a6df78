/*
 * Bundles three required strings that kotlinx.serialization encodes and decodes under property
 * names.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

@Serializable
data class AccountPayload(val rid: String, val deviceId: String, val uuidHash: String)
