package com.torsania.gateway

import com.torsania.data.entity.LocationEntity

interface GeoLocationGateway {
    /**
     * Waits for a fix within maxAccuracyMeters and maxAgeSeconds, for at most timeoutSeconds.
     */
    suspend fun fetchGeoLocation(maxAccuracyMeters: Int, maxAgeSeconds: Int, timeoutSeconds: Int): LocationEntity
    suspend fun updateLocation()
}
