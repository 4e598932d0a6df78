/*
 * Declares a nullable read and a write of the sound configuration.
 */
package com.torsania.gateway

import com.torsania.data.entity.SoundConfigEntity

interface MediaConfigGateway {
    suspend fun fetchMediaConfig(): SoundConfigEntity?
    suspend fun saveMediaConfig(config: SoundConfigEntity)
}
