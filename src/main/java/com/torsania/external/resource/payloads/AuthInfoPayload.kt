/*
 * Bundles two required strings, serialized by kotlinx.serialization under their property names.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

@Serializable
data class AuthInfoPayload(val uuidToken: String, val nonce: String)
