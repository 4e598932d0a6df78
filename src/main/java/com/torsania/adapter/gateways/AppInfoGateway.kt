/*
 * Fetches application info from the /api/app path of the environment's app entry and copies the
 * payload's contents into an AppInfoEntity, reusing one client and URL for every fetch.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.AppInfoEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.AppPayload
import com.torsania.util.Logger
import io.ktor.client.request.get

class AppInfoGateway(env: EnvironmentEntity) : com.torsania.gateway.AppInfoGateway {

    private val apiClientProvider = HttpClientFactory.createHttpClient {}

    /**
     * Keeps the rest of appEntry and only replaces its encoded path.
     */
    private val baseUrl = env.appEntry.copy(encodedPath = "/api/app")

    override suspend fun fetchAppInfo(): AppInfoEntity {
        Logger.log("$baseUrl")
        val httpClient = apiClientProvider.client
        val appPayload = httpClient.get<AppPayload>(baseUrl)
        // A response without contents raises UndefinedApiStructureException carrying the requested
        // URL, rather than yielding a partial entity.
        val contents = appPayload.contents ?: throw UndefinedApiStructureException(baseUrl)

        return AppInfoEntity(
            deviceInfo = contents.deviceInfo,
            yoshikoStyle = contents.yoshikoStyle,
            appVersion = contents.appVersion,
            platform = contents.platform,
            environment = contents.environment
        )
    }
}
