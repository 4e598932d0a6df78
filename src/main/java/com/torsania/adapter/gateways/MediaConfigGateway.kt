/*
 * Loads and saves sound volume and mute settings in a preference store under a key specific to
 * each environment. When nothing is stored there, fetch falls back to an older sound config store.
 * Any value found there is copied into the preference store, so later fetches read it directly. If
 * no preference store can be created, fetch returns only the migrated value and save does nothing.
 */
package com.torsania.adapter.gateways

import com.torsania.adapter.gateways.HttpClientFactory.createSoundConfigStore
import com.torsania.adapter.gateways.HttpClientFactory.createPreferenceStore
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.SoundConfigEntity
import com.torsania.external.resource.payloads.SoundConfigPayload

class MediaConfigGateway(env: EnvironmentEntity) : com.torsania.gateway.MediaConfigGateway {

    /**
     * Prefixing the environment name keeps environments apart, for example "dev" reads and writes
     * "dev.soundConfig.r1".
     */
    private val soundConfigKey = env.name + ".soundConfig.r1"
    private val store = createPreferenceStore()

    override suspend fun fetchMediaConfig(): SoundConfigEntity? {
        val payload = store?.load(soundConfigKey, SoundConfigPayload.serializer())
        return payload?.let {
            SoundConfigEntity(it.bgmVolume, it.seVolume, it.voiceVolume, it.mute)
        } ?: migrationV2DencoSoundConfig()
    }

    /**
     * migration: copies the sound config from the cache store into the preference store
     */
    private suspend fun migrationV2DencoSoundConfig(): SoundConfigEntity? {
        // Yields null when the old store cannot be created or holds no config, so fetch then
        // returns null.
        val cacheStore = createSoundConfigStore() ?: return null
        val soundConfig = cacheStore.loadSoundConfig() ?: return null
        saveMediaConfig(soundConfig)
        return soundConfig
    }

    override suspend fun saveMediaConfig(entity: SoundConfigEntity) {
        val payload = SoundConfigPayload(entity.bgmVolume, entity.seVolume, entity.voiceVolume, entity.mute)
        store?.save(soundConfigKey, payload, SoundConfigPayload.serializer())
    }
}
