/*
 * Reads and writes the sound configuration through an injected MediaConfigGateway; the read
 * returns null when the gateway returns null.
 */
package com.torsania.controller

import com.torsania.data.entity.SoundConfigEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.MediaConfigGateway
import org.kodein.di.generic.instance

class MediaConfigService {
    private val gateway: MediaConfigGateway by KodeinHolder.kodein.instance()

    suspend fun fetchMediaConfig(): SoundConfigEntity? = gateway.fetchMediaConfig()

    suspend fun saveMediaConfig(config: SoundConfigEntity) = gateway.saveMediaConfig(config)
}
