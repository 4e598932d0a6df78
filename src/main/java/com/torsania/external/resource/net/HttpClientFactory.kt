/*
 * Returns a new ktor HttpClient with the default engine and no configuration on each call.
 */
package com.torsania.external.resource.net

import io.ktor.client.HttpClient

object HttpClientFactory {

    fun create(): HttpClient = HttpClient()
}
