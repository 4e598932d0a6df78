/*
 * Reads the current device position through a geolocation helper and copies it into a
 * LocationEntity, or starts location updates; each method builds its own helper, so the two share
 * no instance.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.LocationEntity
import com.torsania.adapter.gateways.HttpClientFactory.createGeoLocation

internal class GeoLocationGateway : com.torsania.gateway.GeoLocationGateway {

    override suspend fun fetchGeoLocation(maxAccuracyMeters: Int, maxAgeSeconds: Int, timeoutSeconds: Int): LocationEntity {
        val location = createGeoLocation().getCurrentLocation(maxAccuracyMeters, maxAgeSeconds, timeoutSeconds)

        // Arguments are positional, so this order must match the LocationEntity constructor.
        return LocationEntity(
            location.latitude,
            location.longitude,
            location.accuracy,
            location.time,
            location.speed,
            location.mocked
        )
    }

    override suspend fun updateLocation() {
        createGeoLocation().startUpdates()
    }
}
