/*
 * Checks that the bgm, se and voice volume settings and the mute flag on AudioController reach
 * each player's volume object, and that a VolumeControl calls its callback with the effective
 * level only when that level changes.
 */
package com.torsania.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioControllerTest {

    @Test
    fun volumesAndMuteReachThePlayers() {
        AudioController.bgmVolume = .4f
        AudioController.seVolume = .5f
        AudioController.voiceVolume = .6f
        AudioController.mute = false
        assertEquals(.4f, AudioController.bgmPlayer.volumeSettings.effectiveLevel)
        assertEquals(.5f, AudioController.sePlayer.settings.effectiveLevel)
        assertEquals(.6f, AudioController.voicePlayer.volume.effectiveLevel)

        AudioController.mute = true
        assertTrue(AudioController.bgmPlayer.volumeSettings.isSilent)
        assertTrue(AudioController.sePlayer.settings.isSilent)
        assertTrue(AudioController.voicePlayer.volume.isSilent)
    }

    @Test
    fun aControlReportsItsEffectiveLevelOnlyWhenItChanges() {
        val reported = mutableListOf<Float>()
        val control = VolumeControl { reported += it }
        control.level = .7f
        control.mute = false
        control.mute = false
        control.level = .3f
        control.mute = true
        // Traced: a 0 is reported before .7, the repeated mute = false adds nothing because .7 is
        // unchanged, .3 follows, and mute = true turns .3 into 0.
        assertEquals(listOf(0f, .7f, .3f, 0f), reported)
    }
}
