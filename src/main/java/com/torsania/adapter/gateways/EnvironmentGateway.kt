/*
 * Resolves the active environment and lists all registered ones as EnvironmentEntity values,
 * parsing each entry string with toUrl; a payload saved in a preference store wins, otherwise the
 * registry's order picks the default.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.external.resource.payloads.EnvironmentPayload
import com.torsania.external.resource.properties.EnvironmentRegistry
import com.torsania.util.url.toUrl

class EnvironmentGateway : com.torsania.gateway.EnvironmentGateway {
    /**
     * May be null, in which case fetchEnvironment never reads a saved environment.
     */
    private val environmentStore = HttpClientFactory.createPreferenceStore()
    override suspend fun fetchEnvironment(): EnvironmentEntity {
        // Null here covers both a missing store and nothing saved under the key.
        val environmentPayload = environmentStore?.load(ENVIRONMENT_KEY, EnvironmentPayload.serializer())
        // Without a stored environment, fall back to the first registered one
        return environmentPayload?.let {
            EnvironmentEntity(
                name = environmentPayload.name,
                appEntry = environmentPayload.appEntry.toUrl(),
                staticEntry = environmentPayload.staticEntry.toUrl(),
                bondsEntry = environmentPayload.bondsEntry.toUrl(),
                siteEntry = environmentPayload.siteEntry.toUrl()
            )
        } ?: fetchEnvironments().first()
    }

    /**
     * An empty registry makes the fallback's first() throw NoSuchElementException.
     */
    override suspend fun fetchEnvironments() = EnvironmentRegistry.environments.map { payload ->
            EnvironmentEntity(
                name = payload.name,
                appEntry = payload.appEntry.toUrl(),
                staticEntry = payload.staticEntry.toUrl(),
                bondsEntry = payload.bondsEntry.toUrl(),
                siteEntry = payload.siteEntry.toUrl()
            )
        }

    companion object {
        private const val ENVIRONMENT_KEY = "environment"
    }
}
