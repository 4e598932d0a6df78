/*
 * Location fix: coordinates, accuracy, time, speed and a mocked flag.
 */
package com.torsania.data.entity

data class LocationEntity(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long,
    val speed: Float,
    val mocked: Boolean
)
