package com.torsania.external.resource.properties

import com.torsania.external.resource.payloads.EnvironmentPayload

/**
 * Only a single "product" entry is defined, and environments2 returns the same list, which is
 * built on first access.
 */
object EnvironmentRegistry {
    private val environments: List<EnvironmentPayload> by lazy {
        listOf(
            EnvironmentPayload(
                name = "product",
                nativeUrl = "https://native.game.example",
                staticUrl = "https://static.game.example",
                apiUrl = "https://api.partner.example",
                homeUrl = "https://home.example"
            )
        )
    }

    val environments2: List<EnvironmentPayload> get() = environments
}
