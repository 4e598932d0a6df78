/*
 * Exposes an HTTP client made from a new factory client and configured by BondsApiConfig with the
 * API token, the JSON serializer settings and the error handler.
 */
package com.torsania.external.resource.net

import io.ktor.client.HttpClient
import io.ktor.client.features.json.serializer.KotlinxSerializer

class BondsApi(
    token: String,
    jsonSerializerConfig: KotlinxSerializer.() -> Unit,
    exceptionHandler: (Throwable) -> Unit
) {
    val client: HttpClient =
        HttpClientFactory.create().config(BondsApiConfig(jsonSerializerConfig, token, exceptionHandler))
}
