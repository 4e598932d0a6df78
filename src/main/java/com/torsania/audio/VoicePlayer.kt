/*
 * Plays one voice clip at a time from the cache directory, or a click sound from the assets, on
 * background coroutines. Each play call waits for stop to release the current player, then builds
 * a fresh MediaPlayer through configurer, whose listeners start it when prepared and release it on
 * completion or error. The player field is the only playback state; pause, resume and stop act on
 * whichever instance it holds.
 */
package com.torsania.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.torsania.DencoApplication
import com.torsania.util.Logger
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VoicePlayer {
    /**
     * Holds the latest player, which may already be released by stop or the listeners, so calls on
     * it can throw IllegalStateException.
     */
    private var player = MediaPlayer()
    val volume = VolumeControl()

    private val dispatcher = Dispatchers.Default

    /**
     * Volume is read here only once per player, so later level changes do not affect a clip
     * already playing.
     */
    private val configurer: (MediaPlayer) -> Unit = {
        it.isLooping = false
        it.setVolume(volume.effectiveLevel, volume.effectiveLevel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            @Suppress("DEPRECATION")
            it.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .build()
            )
        } else {
            @Suppress("DEPRECATION")
            it.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        it.setOnErrorListener(ErrorListener)
        it.setOnPreparedListener(PreparedListener)
        it.setOnCompletionListener(CompletionListener)
    }

    fun play(name: String) = GlobalScope.launch(
        dispatcher
    ) {
        // The old clip is stopped and released before a new player replaces the field.
        stop().join()
        // When muted or at level 0 the call ends here, after the old clip was already stopped.
        if (volume.isSilent)
            return@launch

        // A missing file, including a path built while the context is null, is logged and yields
        // null, so nothing plays.
        val stream = try {
            FileInputStream(buildVoicePath(name))
        } catch (e: Exception) {
            Logger.error("VoicePlayer cause: $e")
            null
        }

        stream?.also {
            try {
                // A new instance is needed because stop released the previous one.
                player = MediaPlayer().also(configurer)
                player.setDataSource(it.fd)
                // Returns at once; PreparedListener starts playback when the data is ready.
                player.prepareAsync()
            } catch (e: Exception) {
                Logger.error("VoicePlayer cause: $e")
            } finally {
                // MediaPlayer permits closing the descriptor once setDataSource returns, so the
                // stream is closed whether setup succeeded or failed.
                try {
                    it.close()
                } catch (e: IOException) {
                    Logger.error("VoicePlayer play cause: $e")
                }
            }
        }
    }

    fun pause() = GlobalScope.launch(
        dispatcher
    ) {
        try {
            // On a released player isPlaying throws, which is logged here.
            if (player.isPlaying)
                player.pause()
        } catch (e: IllegalStateException) {
            Logger.error("VoicePlayer pause cause: $e")
        }
    }

    fun resume() = GlobalScope.launch(
        dispatcher
    ) {
        // While silent, resume leaves the player paused.
        if (volume.isSilent)
            return@launch
        try {
            player.start()
        } catch (e: IllegalStateException) {
            Logger.error("VoicePlayer resume cause: $e")
        }
    }

    fun stop() = GlobalScope.launch(
        dispatcher
    ) {
        try {
            if (player.isPlaying)
                player.stop()
            // Release runs even when nothing was playing, so after stop a resume only logs an
            // error until play creates a new player.
            player.release()
        } catch (e: IllegalStateException) {
            Logger.error("VoicePlayer stop cause: $e")
        }
    }

    /**
     * 指定された名前に対応する音声ファイルのパスを、
     * ファイルが存在するかにかかわらず構築する内部処理です。
     *
     * @param [name] 対象となる音声の名前です。
     *
     * @return キャッシュディレクトリ配下の音声ファイルのパスです。
     */
    private fun buildVoicePath(name: String): String =
        "${DencoApplication.context?.cacheDir}/Voices/${name}.ogg"

    /**
     * Follows the same flow as play, but reads the primary click sound effect from the app assets
     * instead of a cached voice file.
     */
    fun playSample() = GlobalScope.launch(
        dispatcher
    ) {
        stop().join()
        if (volume.isSilent)
            return@launch
        try {
            player = MediaPlayer().also(configurer)
            val app = DencoApplication.context
            // With no context the new player stays unprepared and nothing plays.
            app?.run {
                val afd = assets.openFd(SePlayer.SoundEffect.ClickPrimary.assetPath())
                // An asset descriptor points into the package file, so its offset and length must
                // be passed.
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                player.prepareAsync()
            }
            return@launch

        } catch (e: IllegalStateException) {
            Logger.error("VoicePlayer play cause: $e")
        } catch (e: IllegalArgumentException) {
            Logger.error("VoicePlayer play cause: $e")
        } catch (e: IOException) {
            Logger.error("VoicePlayer play cause: $e")
        }
    }
}
