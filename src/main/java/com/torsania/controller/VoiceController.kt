/*
 * Forwards voice requests to a VoiceGateway resolved lazily from Kodein: searching by category,
 * target and chapter, clearing voices, and preparing a single profile.
 */
package com.torsania.controller

import com.torsania.data.entity.VoiceResourceProfileEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.VoiceGateway
import org.kodein.di.generic.instance

class VoiceController {

    private val gateway: VoiceGateway by KodeinHolder.kodein.instance()

    suspend fun searchVoices(category: String, target: String, chapter: String): List<VoiceResourceProfileEntity> {
        return gateway.fetchVoices(category, target, chapter)
    }

    suspend fun clearVoices() {
        gateway.clearVoices()
    }

    suspend fun saveVoice(profile: VoiceResourceProfileEntity) {
        // Saving here means only the gateway's prepareVoice call.
        gateway.prepareVoice(profile)
    }
}
