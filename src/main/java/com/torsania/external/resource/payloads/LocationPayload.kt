/*
 * Holds one location reading, including a mocked flag; not marked @Serializable.
 */
package com.torsania.external.resource.payloads

data class LocationPayload(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long,
    val speed: Float,
    val mocked: Boolean,
)
