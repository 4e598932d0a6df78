/*
 * Registers the device for push messages: fetchToken gets a token from the cloud messaging client,
 * and registerToken posts a given token to the app server whose address comes from the
 * environment.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.adapter.gateways.HttpClientFactory.createHttpClientWithDefaults
import com.torsania.external.resource.firebase.CloudMessaging
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.util.Logger
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.http.Parameters
import io.ktor.http.takeFrom

internal class FcmGateway(env: EnvironmentEntity) : com.torsania.gateway.FcmGateway {

    private val clientProvider: DencoApiClient = createHttpClientWithDefaults()
    /**
     * Keeps the rest of the environment's app entry address and replaces only its encoded path.
     */
    private val baseUrl = env.appEntry.copy(encodedPath = "/api/fcm/token")

    override suspend fun registerToken(token: String) {
        val client = clientProvider.client
        Logger.log("$baseUrl")
        // Sends the token as a form-encoded POST to the push-token path
        client.post<String> {
            url.takeFrom(baseUrl)
            body = FormDataContent(Parameters.build {
                append("token", token)
            })
        }
    }

    /**
     * Each call builds a new messaging client.
     */
    override suspend fun fetchToken(): String =
        CloudMessaging().getToken()
}
