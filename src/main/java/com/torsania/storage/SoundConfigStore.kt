/*
 * Reads the bgm, se and voice volumes and the mute flag from the pref_sound_conf preference file
 * into a SoundConfigEntity.
 */
package com.torsania.storage

import android.content.Context
import com.torsania.data.entity.SoundConfigEntity
import java.io.File

class SoundConfigStore(private val context: Context) {
    // Returns null when the sound preference file has never been written
    suspend fun loadSoundConfig(): SoundConfigEntity? {
        // The file is checked first because getSharedPreferences on an absent file would quietly
        // return the defaults below.
        val dataDir = context.filesDir.parent
        val filePath = "$dataDir/shared_prefs/pref_sound_conf.xml"
        val file = File(filePath)
        if (!file.exists()) return null
        val sp = context.getSharedPreferences("pref_sound_conf", Context.MODE_PRIVATE)
        // Each volume defaults to 0.5 and mute is the inverse of sound_play, so a missing
        // sound_play key means not muted.
        return SoundConfigEntity(
            bgmVolume = sp.getFloat("bgm_volume", .5f),
            seVolume = sp.getFloat("se_volume", .5f),
            voiceVolume = sp.getFloat("cv_volume", .5f),
            mute = !sp.getBoolean("sound_play", true),
        )
    }
}
