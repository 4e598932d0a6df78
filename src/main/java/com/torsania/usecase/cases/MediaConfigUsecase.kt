/*
 * Moves sound settings between ServiceLocator's shared soundConfigState and MediaConfigService
 * storage, with each call launched in GlobalScope so the caller does not wait. Volume and mute
 * setters update the state directly, while loadSoundConfig reads the stored values and applies
 * them to the state one field at a time.
 */
package com.torsania.usecase.cases

import com.torsania.controller.MediaConfigService
import com.torsania.data.entity.SoundConfigEntity
import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MediaConfigUsecase {
    /**
     * Used only by loadSoundConfig, so only a failing load reaches SoundConfigErrorHandler.
     */
    private val exceptionHandler = SoundConfigErrorHandler()

    fun changeBgmVolume(volume: Float) = GlobalScope.launch {
        ServiceLocator.soundConfigState.changeBgmVolume(volume)
    }

    fun changeSeVolume(volume: Float) = GlobalScope.launch {
        ServiceLocator.soundConfigState.changeSeVolume(volume)
    }

    fun changeVoiceVolume(volume: Float) = GlobalScope.launch {
        ServiceLocator.soundConfigState.changeVoiceVolume(volume)
    }

    fun changeSoundMute(mute: Boolean) = GlobalScope.launch {
        ServiceLocator.soundConfigState.changeSoundMute(mute)
    }

    /**
     * Only stores the values; nothing is applied to soundConfigState here.
     */
    fun saveSoundConfig(
        bgmVolume: Float,
        seVolume: Float,
        voiceVolume: Float,
        mute: Boolean) = GlobalScope.launch {
        MediaConfigService().saveMediaConfig(
            SoundConfigEntity(
                bgmVolume, seVolume, voiceVolume, mute
            )
        )
    }

    fun loadSoundConfig() = GlobalScope.launch(exceptionHandler){
        // A null fetch result falls back to 0.5 for every volume, with sound unmuted.
        val config = MediaConfigService().fetchMediaConfig() ?: SoundConfigEntity(
            0.5F,
            0.5F,
            0.5F,
            false)

        // Applied one setter at a time, so the state briefly holds a mix of old and new values.
        ServiceLocator.soundConfigState.changeBgmVolume(config.bgmVolume)
        ServiceLocator.soundConfigState.changeSeVolume(config.seVolume)
        ServiceLocator.soundConfigState.changeVoiceVolume(config.voiceVolume)
        ServiceLocator.soundConfigState.changeSoundMute(config.mute)

    }
}
