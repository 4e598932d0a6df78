/*
 * Requests the agreement from the API's /api/agreement path and turns the reply into an
 * AgreementEntity that holds only its text.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.AgreementEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.AgreementPayload
import com.torsania.util.Logger
import io.ktor.client.request.get
import io.ktor.http.takeFrom

class AgreementGateway(env: EnvironmentEntity) : com.torsania.gateway.AgreementGateway {
    private val client: DencoApiClient = HttpClientFactory.createHttpClient { }
    /**
     * copy changes only the encoded path, so the scheme, host and port still come from appEntry.
     */
    private val baseUrl = env.appEntry.copy(encodedPath = "/api/agreement")

    override suspend fun fetchAgreement(): AgreementEntity {
        Logger.log("${baseUrl}")
        val payload = client.client.get<AgreementPayload> {
            url.takeFrom(baseUrl)
        }

        // A reply without contents counts as an unexpected structure and throws, carrying the URL
        // that was requested.
        val data = payload.contents ?: throw UndefinedApiStructureException(baseUrl)
        return AgreementEntity(
            text = data.text
        )
    }
}
