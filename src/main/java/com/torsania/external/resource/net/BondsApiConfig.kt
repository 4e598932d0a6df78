/*
 * Acts as a function on a ktor client configuration and sets up a client in three steps. It
 * installs JSON support backed by a kotlinx serializer and lets the caller's block adjust that
 * serializer. It sends the API token in an X-API-Token header on every request by default. It
 * passes any exception raised during response validation to the supplied handler.
 */
package com.torsania.external.resource.net

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import kotlinx.serialization.json.Json

internal class BondsApiConfig(
    private val jsonSerializerConfig:
    KotlinxSerializer.() -> Unit,
    private val token: String,
    private val exceptionHandler: (Throwable) -> Unit
) : (HttpClientConfig<*>) -> Unit {
    override fun invoke(config: HttpClientConfig<*>) {
        config.install(JsonFeature.Feature) {
            // A lenient Json that tolerates unknown keys; the caller's config then runs on the
            // built serializer.
            serializer = KotlinxSerializer(
                    Json { ignoreUnknownKeys = true; isLenient = true }
                ).apply {
                    jsonSerializerConfig.invoke(this)
                }
            }

        config.defaultRequest {
            headers.append("X-API-Token", token)
        }

        config.HttpResponseValidator {
            handleResponseException {
                exceptionHandler.invoke(it)
            }
        }
    }
}
