package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.external.resource.payloads.EnvironmentPayload
import com.torsania.external.resource.properties.EnvironmentRegistry
import com.torsania.usecase.gateways.IEnvironmentGateway
import com.torsania.util.UrlUtils

class EnvironmentGateway : IEnvironmentGateway {
    private val environmentStore = HttpClientFactory.createPreferenceStore()
    override suspend fun readCurrentEnvironment(): EnvironmentEntity {
        val environmentPayload = environmentStore?.load(ENVIRONMENT_KEY, EnvironmentPayload.serializer())
        // Without a stored environment, fall back to the first registered one
        return environmentPayload?.let {
            EnvironmentEntity(
                name = environmentPayload.name,
                appEntry = UrlUtils.toUrl(environmentPayload.appEntry),
                staticEntry = UrlUtils.toUrl(environmentPayload.staticEntry),
                bondsEntry = UrlUtils.toUrl(environmentPayload.bondsEntry),
                siteEntry = UrlUtils.toUrl(environmentPayload.siteEntry)
            )
        } ?: fetchEnvironments().first()
    }

    override suspend fun fetchEnvironments() = EnvironmentRegistry.instance.environments2.map { payload ->
            EnvironmentEntity(
                name = payload.name,
                appEntry = UrlUtils.toUrl(payload.appEntry),
                staticEntry = UrlUtils.toUrl(payload.staticEntry),
                bondsEntry = UrlUtils.toUrl(payload.bondsEntry),
                siteEntry = UrlUtils.toUrl(payload.siteEntry)
            )
        }

    companion object {
        private const val ENVIRONMENT_KEY = "environment"
    }
}
