package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.MapMarkerProfileEntity
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.MapMarkerProfilePayload
import com.torsania.util.Logger
import io.ktor.client.request.get

class MapGateway(env: EnvironmentEntity) : com.torsania.domain.gateway.MapGateway {

    private val client: DencoApiClient = createHttpClientWithDefaults { MapMarkerProfilePayload.serializer() }

    private val baseUrl = env.appEntry

    override suspend fun getMapMarkerProfile(path: String): MapMarkerProfileEntity {
        val url = baseUrl.copy(encodedPath = path)
        Logger.debug("$url")

        val payload = client.client.get<MapMarkerProfilePayload>(url)

        val data = payload.content ?: throw UndefinedApiStructureException(url)

        return MapMarkerProfileEntity(
            data.enabled, data.title, data.description,
            data.locations.map {
                val station = it.station
                MapMarkerProfileEntity.Location2(
                    it.latitude, it.longitude, it.name,
                    MapMarkerProfileEntity.Location2.Station(station.id, station.name, station.type)
                )
            }
        )
    }
}
