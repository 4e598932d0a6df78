/*
 * Fetches a map marker profile over HTTP from a path under the environment's app entry URL and
 * converts the decoded payload into a domain entity. A response without contents raises an
 * exception that carries the requested URL.
 */
package com.torsania.adapter.gateways

import com.torsania.adapter.gateways.HttpClientFactory.createHttpClientWithDefaults
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.MapMarkerProfileEntity
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.MapMarkerProfilePayload
import com.torsania.util.Logger
import io.ktor.client.request.get

class MapGateway(env: EnvironmentEntity) : com.torsania.gateway.MapGateway {

    private val client: DencoApiClient = createHttpClientWithDefaults { MapMarkerProfilePayload.serializer() }

    private val baseUrl = env.appEntry

    override suspend fun fetchMapData(path: String): MapMarkerProfileEntity {
        // Keeps the scheme, host and other parts of the app entry URL and replaces only the
        // encoded path, so the path is expected to be already encoded.
        val url = baseUrl.copy(encodedPath = path)
        Logger.debug("$url")

        val payload = client.client.get<MapMarkerProfilePayload>(url)

        // A response that decodes but has no contents is treated as an unknown API shape.
        val data = payload.contents ?: throw UndefinedApiStructureException(url)

        // Copies the payload field by field and keeps the order of its locations.
        return MapMarkerProfileEntity(
            data.enablePolyline, data.title, data.subTitle,
            data.locations.map {
                val station = it.station
                MapMarkerProfileEntity.Location(
                    it.lat, it.lng, it.status,
                    MapMarkerProfileEntity.Location.Station(station.id, station.kana, station.name)
                )
            }
        )
    }
}
