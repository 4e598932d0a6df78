package com.torsania.gateway

import com.torsania.data.entity.VoiceResourceProfileEntity

interface VoiceGateway {
    /**
     * All three calls suspend. fetchVoices needs category, target and chapter together.
     */
    suspend fun fetchVoices(category: String, target: String, chapter: String): List<VoiceResourceProfileEntity>
    suspend fun prepareVoice(voice: VoiceResourceProfileEntity)
    suspend fun clearVoices()
}
