package com.torsania.controller

import com.torsania.data.entity.LocationEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.GeoLocationGateway
import org.kodein.di.generic.instance

class GeoLocationService {
    private val gateway: GeoLocationGateway by KodeinHolder.kodein.instance()

    /**
     * The altitude argument is passed unchanged into the gateway's accuracy position.
     */
    suspend fun fetchGeoLocation(latitude: Int, longitude: Int, altitude: Int): LocationEntity = gateway.fetchGeoLocation(latitude, longitude, altitude)
    suspend fun updateLocation() = gateway.updateLocation()
}
