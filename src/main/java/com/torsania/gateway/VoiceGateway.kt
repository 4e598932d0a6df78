package com.torsania.gateway

import com.torsania.data.entity.VoiceResourceProfileEntity

interface VoiceGateway {
    /**
     * All three calls suspend. fetchVoices needs storyId, chapterId and itemId together.
     */
    suspend fun fetchVoices(storyId: String, chapterId: String, itemId: String): List<VoiceResourceProfileEntity>
    suspend fun prepareVoice(voice: VoiceResourceProfileEntity)
    suspend fun clearVoices()
}
