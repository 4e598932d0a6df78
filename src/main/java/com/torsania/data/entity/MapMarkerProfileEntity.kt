/*
 * Map marker profile with title, subtitle, a polyline flag and a location list. Each location
 * holds coordinates, a status and a nested station.
 */
package com.torsania.data.entity

data class MapMarkerProfileEntity(
    val enablePolyline: Boolean,
    val title: String,
    val subTitle: String,
    val locations: List<Location>
) {
    data class Location(
        val lat: Double,
        val lng: Double,
        val status: String,
        val station: Station
    ) {
        data class Station(
            val id: Int,
            val kana: String,
            val name: String
        )
    }
}
