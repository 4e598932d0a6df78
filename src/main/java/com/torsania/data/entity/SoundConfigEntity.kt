/*
 * Sound settings: three float volumes for bgm, se and voice, plus mute.
 */
package com.torsania.data.entity

data class SoundConfigEntity(
    val bgmVolume: Float,
    val seVolume: Float,
    val voiceVolume: Float,
    val mute: Boolean
)
