package com.torsania.store

import com.torsania.util.LiveValue

class SoundConfigState {
    /**
     * The three volumes start at 0.0f and the sound starts muted. The setters store values as given.
     */
    val bgmVolume = LiveValue(0.0f)
    val seVolume = LiveValue(0.0f)
    val voiceVolume = LiveValue(0.0f)
    val mute = LiveValue(true)
    fun changeBgmVolume(value: Float) {
        bgmVolume.update(value)
    }
    fun changeSeVolume(value: Float){
        seVolume.update(value)
    }
    fun changeVoiceVolume(value: Float) {
        voiceVolume.update(value)
    }
    fun changeSoundMute(value: Boolean) {
        mute.update(value)
    }
}
