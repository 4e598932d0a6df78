package com.torsania.gateway

import com.torsania.data.entity.MapMarkerProfileEntity

interface MapGateway {
    /**
     * The return type is non-null, so no path can yield null.
     */
    suspend fun fetchMapData(path: String): MapMarkerProfileEntity
}
