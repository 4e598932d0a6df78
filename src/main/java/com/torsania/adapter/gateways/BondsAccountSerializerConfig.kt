/*
 * Provides a configure callback that accepts a KotlinxSerializer and passes BondsAccountPayload's
 * generated serializer to w.a.
 */
package com.torsania.adapter.gateways

import com.torsania.external.resource.net.payloads.BondsAccountPayload
import io.ktor.client.features.json.serializer.KotlinxSerializer
import kotlinx.serialization.w

object BondsAccountSerializerConfig {

    fun configure(config: KotlinxSerializer) {
        w.a(BondsAccountPayload.serializer())
    }
}
