/*
 * Models a serializable response that holds a titled list of coordinates, each tied to a station,
 * with optional error and notification data.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every top-level field defaults to null, so a payload missing any of these keys still decodes.
 */
@Serializable
data class MapMarkerProfilePayload(
    val contents: ContentData? = null,
    private val error: Map<String, String>? = null,
    private val notifications: List<String>? = null
) {
    /**
     * No field here has a default, so a missing key fails decoding; polyline_fg and subtitle are
     * the wire names.
     */
    @Serializable
    data class ContentData(
        @SerialName("polyline_fg") val enablePolyline: Boolean,
        val title: String,
        @SerialName("subtitle") val subTitle: String,
        val locations: List<Location>
    ) {
        @Serializable
        data class Location(
            val lat: Double,
            val lng: Double,
            val status: String,
            val station: Station
        ) {
            @Serializable
            data class Station(
                val id: Int,
                val kana: String,
                val name: String
            )
        }
    }
}
