package com.torsania.controller

import com.torsania.data.entity.LocationEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.GeoLocationGateway
import org.kodein.di.generic.instance

class GeoLocationService {
    private val gateway: GeoLocationGateway by KodeinHolder.kodein.instance()

    /**
     * The three limits are passed unchanged, in this order, to the gateway.
     */
    suspend fun fetchGeoLocation(maxAccuracyMeters: Int, maxAgeSeconds: Int, timeoutSeconds: Int): LocationEntity = gateway.fetchGeoLocation(maxAccuracyMeters, maxAgeSeconds, timeoutSeconds)
    suspend fun updateLocation() = gateway.updateLocation()
}
