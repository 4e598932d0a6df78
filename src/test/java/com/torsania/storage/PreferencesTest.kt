/*
 * Round-trips values through the serializer-based preference stores and reads sound settings
 * written in an older SharedPreferences layout. DefaultPreferences and TwitterPreferences use the
 * same key without either overwriting the other. SoundConfigStore gives null until the older file
 * holds values.
 */
package com.torsania.storage

import android.content.Context
import com.torsania.external.resource.payloads.AccountPayload
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aSavedValueLoadsBackAndAMissingKeyGivesNull() = runBlocking {
        val preferences = DefaultPreferences(context)
        val account = AccountPayload("rid-1", "device-1", "uuid-1")
        preferences.save("account", account, AccountPayload.serializer())
        assertEquals(account, preferences.load("account", AccountPayload.serializer()))
        // A key never saved loads as null instead of failing.
        assertNull(preferences.load("nothing", AccountPayload.serializer()))

        val twitter = TwitterPreferences(context)
        twitter.save("account", "in its own file", String.serializer())
        assertEquals("in its own file", twitter.load("account", String.serializer()))
        // The default store still returns the account after the Twitter store wrote "account", so
        // the two keep separate files.
        assertEquals(account, preferences.load("account", AccountPayload.serializer()))
    }

    @Test
    fun legacySoundSettingsAreReadOnlyOnceSaved() = runBlocking {
        val store = SoundConfigStore(context)
        assertNull(store.loadSoundConfig())
        context.getSharedPreferences("pref_sound_conf", Context.MODE_PRIVATE).edit()
            .putFloat("bgm_volume", .2f).putFloat("se_volume", .3f).putBoolean("sound_play", false)
            .commit()
        val config = store.loadSoundConfig()!!
        assertEquals(.2f, config.bgmVolume)
        assertEquals(.3f, config.seVolume)
        // voiceVolume was never written, so .5 comes from the store's own default, and sound_play
        // false is read back as mute true.
        assertEquals(.5f, config.voiceVolume)
        assertEquals(true, config.mute)
    }
}
