package jp.dorravel.loc.torsania.app.info.AppConfig

import android.content.Context
import android.content.SharedPreferences

/**
 * The sound settings (sound on or off, BGM and SE volume from 0 to 1), kept in the preference file
 * "pref_sound_conf" that the newer code's SoundConfigStore reads. The volume tags are the
 * preference keys. Call init before anything else.
 */
class SettingsHolder private constructor() {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getSettings(): SettingsHolder = this

    fun isSoundEnabled(): Boolean = prefs.getBoolean(KEY_SOUND_PLAY, true)

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOUND_PLAY, enabled).apply()
    }

    fun getVolume(tag: String): Float = prefs.getFloat(tag, DEFAULT_VOLUME)

    fun setVolume(volume: Float, tag: String) {
        prefs.edit().putFloat(tag, volume).apply()
    }

    fun getBgmTag(): String = KEY_BGM_VOLUME

    fun getSeTag(): String = KEY_SE_VOLUME

    companion object {
        private const val PREF_NAME = "pref_sound_conf"
        private const val KEY_SOUND_PLAY = "sound_play"
        private const val KEY_BGM_VOLUME = "bgm_volume"
        private const val KEY_SE_VOLUME = "se_volume"
        private const val DEFAULT_VOLUME = .5f

        @JvmField
        val instance = SettingsHolder()

        @JvmStatic
        fun getInstance(): SettingsHolder = instance

        // For Kotlin callers; Java callers use instance.getSettings().
        fun getSettings(): SettingsHolder = instance
    }
}
