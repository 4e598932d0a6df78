package com.torsania.adapter.gateways

import io.ktor.client.features.json.serializer.KotlinxSerializer

object NoopSerializerConfig2 {
        fun configure(config: KotlinxSerializer) {
        }
    }
