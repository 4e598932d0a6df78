/*
 * Loads a marker profile through an injected MapGateway; the id is passed through as the gateway's
 * path argument.
 */
package com.torsania.controller

import com.torsania.data.entity.MapMarkerProfileEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.MapGateway
import org.kodein.di.generic.instance

class MapService {
    private val gateway: MapGateway by KodeinHolder.kodein.instance()

    suspend fun fetchMapData(id: String): MapMarkerProfileEntity = gateway.fetchMapData(id)
}
