/*
 * Pairs an integer id with a name for kotlinx.serialization encoding and decoding.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

@Serializable
data class BondsPlatformPayload(val id: Int, val name: String)
