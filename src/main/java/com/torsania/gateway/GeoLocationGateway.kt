package com.torsania.gateway

import com.torsania.data.entity.LocationEntity

interface GeoLocationGateway {
    /**
     * Coordinates and accuracy are passed as Int values, not Double.
     */
    suspend fun fetchGeoLocation(latitude: Int, longitude: Int, accuracy: Int): LocationEntity
    suspend fun updateLocation()
}
