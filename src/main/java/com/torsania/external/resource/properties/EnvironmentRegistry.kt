package com.torsania.external.resource.properties

import com.torsania.external.resource.payloads.EnvironmentPayload

/**
 * Only a single "product" entry is defined, and the list is built on first access. The system
 * properties torsania.server.url (app, static and site entries) and torsania.bonds.url (Bonds
 * entry), when set before that, replace the URLs below.
 */
object EnvironmentRegistry {
    val environments: List<EnvironmentPayload> by lazy {
        val server: String? = System.getProperty("torsania.server.url")
        listOf(
            EnvironmentPayload(
                name = "product",
                appEntry = server ?: "https://native.game.example",
                staticEntry = server ?: "https://static.game.example",
                bondsEntry = System.getProperty("torsania.bonds.url") ?: "https://api.partner.example",
                siteEntry = server ?: "https://home.example"
            )
        )
    }
}
