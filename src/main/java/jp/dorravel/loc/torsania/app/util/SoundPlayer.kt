package jp.dorravel.loc.torsania.app.util

import android.content.Context
import com.torsania.DencoApplication
import jp.dorravel.loc.torsania.app.util.audio.BgmPlayer
import jp.dorravel.loc.torsania.app.util.audio.SePlayer
import jp.dorravel.loc.torsania.app.util.audio.SoundPlayer as Player

/**
 * 音声再生: the app-wide sound façade over the util.audio players — one-shot sounds, sound effects,
 * background music and voices. Volumes are kept by tag ("bgm_volume", "se_volume").
 */
object SoundPlayer {
    private var context: Context? = null
    private var enabled = true
    private var oneShot: Player? = null
    private var se: Player? = null
    private var bgm: Player? = null
    private var voice: Player? = null
    private val volumes = HashMap<String, Float>()

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** Builds the players afresh, with the volumes set so far. */
    @JvmStatic
    fun initialize() {
        release()
        val context = context ?: DencoApplication.context ?: return
        oneShot = SePlayer(context)
        se = SePlayer(context)
        bgm = BgmPlayer(context)
        voice = SePlayer(context)
        volumes.forEach { (tag, volume) -> setVolume(volume, tag) }
    }

    @JvmStatic
    fun release() {
        listOf(oneShot, se, bgm, voice).forEach { it?.stop() }
        oneShot = null
        se = null
        bgm = null
        voice = null
    }

    /** While disabled nothing plays, and what plays is stopped. */
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) listOf(oneShot, se, bgm, voice).forEach { it?.stop() }
    }

    @JvmStatic
    fun setVolume(volume: Float, tag: String) {
        volumes[tag] = volume
        when (tag) {
            "bgm_volume" -> bgm?.setVolume(volume)
            "se_volume" -> listOf(oneShot, se, voice).forEach { it?.setVolume(volume) }
        }
    }

    /** Builds the players on first use; false while disabled. */
    private fun ready(): Boolean {
        if (oneShot == null) initialize()
        return enabled
    }

    @JvmStatic
    fun play(path: String): Boolean = ready() && oneShot?.play(path) == true

    @JvmStatic
    fun stop(): Boolean = oneShot?.stop() ?: false

    @JvmStatic
    fun playSe(path: String): Boolean = ready() && se?.play(path) == true

    @JvmStatic
    fun stopSe(): Boolean = se?.stop() ?: false

    @JvmStatic
    fun playBgm(path: String): Boolean = ready() && bgm?.play(path) == true

    @JvmStatic
    fun stopBgm(): Boolean = bgm?.stop() ?: false

    @JvmStatic
    fun playVoice(path: String): Boolean = ready() && voice?.play(path) == true

    @JvmStatic
    fun stopVoice(): Boolean = voice?.stop() ?: false

    /** Pauses the music and the voice; resume picks them up again. */
    @JvmStatic
    fun pause() {
        bgm?.pause()
        voice?.pause()
    }

    @JvmStatic
    fun resume() {
        if (!enabled) return
        bgm?.resume()
        voice?.resume()
    }
}
