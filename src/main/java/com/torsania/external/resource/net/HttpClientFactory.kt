package com.torsania.external.resource.net

import io.ktor.client.HttpClient

object HttpClientFactory {

    /**
     * Returns a new client on every call.
     */
    fun create(): HttpClient = HttpClient()
}
