/*
 * Plays looping background music from bundled ogg assets through one MediaPlayer, with every
 * public operation launched as a GlobalScope coroutine on the default dispatcher and returned as a
 * Job that callers can join. prepare holds a mutex, stops and releases the old player, then builds
 * and configures a new one; play and resume chain onto prepare by joining its Job. The player,
 * isPrepared and currentTrack are mutable state shared by these coroutines, the volume callback
 * and the error listener. A silent volume setting skips starting playback unless resume is forced.
 */
package com.torsania.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.torsania.DencoApplication
import com.torsania.util.Logger
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class BgmPlayer {
    /**
     * Each constant maps to an asset file name, so Odekake resolves to "sounds/bgm/odekake.ogg".
     */
    enum class Track(private val fileName: String) {
        StationMemories("station_memories"),
        Odekake("odekake"),
        Utatane("utatane"),
        MemoriesFuture("memories_future"),
        MemoriesMaster("memories_master"),
        DoremifaStep("doremifa_step"),
        EmotionalStep("emotional_step"),
        Kaisoku("kaisoku"),
        OdekakeMarch("odekake_march"),
        Tekipaki("tekipaki"),
        Xmas("xmas"),
        Handmade("handmade"),
        Hatsumode("hatsumode"),
        MoonlightDreamynight("moonlight_dreamynight"),
        MaewoMuiteiru("maewo_muiteiru"),
        Tabidachi("tabidachi"),
        FutureColors("future_colors"),
        SummerResort("summer_resort"),
        Katankoton("katankoton"),
        Matsuribayashi("matsuribayashi"),
        NotenkinaNichijo("notenkina_nichijo"),
        OdayakanaNichijo("odayakana_nichijo"),
        Otsukaresama("otsukaresama"),
        SawayakanaNichijo("sawayakana_nichijo"),
        ShinmirinaHitotoki("shinmirina_hitotoki"),
        ShizukanaHitotoki("shizukana_hitotoki"),
        Tatantatan("tatantatan"),
        Tekutekutatta("tekutekutatta"),
        WachawachanaHitotoki("wachawachana_hitotoki"),
        WakuwakunaHitotoki("wakuwakuna_hitotoki");

        fun getAssetPath(): String {
            return "sounds/bgm/$fileName.ogg"
        }

        companion object {
            /**
             * Keyed by file name rather than constant name, so findByName("odekake") returns
             * Odekake while "Odekake" returns null.
             */
            private val tracksByName: Map<String, Track> =
                values().map { it.fileName to it }.toMap()

            fun findByName(value: String): Track? {
                return tracksByName[value]
            }
        }
    }

    companion object {
        private val DISPATCHER: CoroutineDispatcher = Dispatchers.Default
    }

    /**
     * Applies each level VolumeControl passes to both channels, but only while a prepared player
     * exists.
     */
    val volumeSettings = VolumeControl {
        GlobalScope.launch(DISPATCHER) {
            try {
                if (isPrepared) {
                    player.setVolume(it, it)
                }
            } catch (e: IllegalStateException) {
                // stop or prepare released the player after the check
                Logger.error("BgmPlayer volume cause: $e")
            }
        }
    }

    /**
     * Replaced on every prepare; the initial instance never gets a data source, so isPrepared
     * stays false until a prepare succeeds.
     */
    private var player: MediaPlayer = MediaPlayer()
    private var isPrepared = false
    private var currentTrack: Track? = null
    /**
     * Serializes prepare calls so that two tracks cannot race to replace player.
     */
    private val preparing = Mutex()

    /**
     * When DencoApplication.context is null the player has no data source, so the later prepare()
     * throws IllegalStateException, which prepare catches and logs.
     */
    private fun createPlayerForTrack(track: Track): MediaPlayer {
        val player = MediaPlayer()
        DencoApplication.context?.let { context ->
            val afd = context.assets.openFd(track.getAssetPath())
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The caller owns the descriptor, and closing it once setDataSource returns is
            // permitted.
            afd.close()
        }

        return player
    }

    /**
     * Sets looping, the current effective volume and music attributes; prepare runs this before
     * MediaPlayer.prepare, while these settings can still be applied.
     */
    private val playerInitializer = fun(player: MediaPlayer) {
        player.isLooping = true
        volumeSettings.effectiveLevel.let {
            player.setVolume(it, it)
        }
        // AudioAttributes needs API 21; older devices fall back to the stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder().run {
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                @Suppress("DEPRECATION")
                setLegacyStreamType(AudioManager.STREAM_MUSIC)
                setUsage(AudioAttributes.USAGE_UNKNOWN)
                build()
            }
            player.setAudioAttributes(attributes)
        } else {
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }

        // Marks the player unprepared and releases it, so a later resume re-prepares currentTrack;
        // returning false reports the error as unhandled.
        player.setOnErrorListener { mp, what, extra ->
            Logger.error("BgmPlayer OnError $what. cause: $extra")

            try {
                isPrepared = false
                mp.reset()
                mp.release()
            } catch (e: Exception) {
                Logger.error("BgmPlayer release cause: $e")
            }

            false
        }
    }

    fun prepare(track: Track): Job {
        return GlobalScope.launch(DISPATCHER) {
            // One prepare at a time: stopping and joining first releases the previous player before
            // a new one replaces it, and clears isPrepared until the new prepare succeeds.
            preparing.withLock {
                // Joining makes the old player's release finish before player is reassigned; stop
                // also clears isPrepared.
                stop().join()

                try {
                    player = createPlayerForTrack(track).apply {
                        playerInitializer(this)
                        prepare()
                    }
                    // Reached only if prepare() did not throw; after a caught exception isPrepared
                    // stays false and currentTrack keeps the previous track.
                    isPrepared = true
                    currentTrack = track
                } catch (e: IllegalStateException) {
                    Logger.error("BgmPlayer prepare cause: $e")
                } catch (e: IllegalArgumentException) {
                    Logger.error("BgmPlayer prepare cause: $e")
                } catch (e: IOException) {
                    Logger.error("BgmPlayer prepare cause: $e")
                }
            }
        }
    }

    fun play(track: Track): Job {
        return GlobalScope.launch(DISPATCHER) {
            // When silent the track is still prepared, so a later resume can start it without
            // preparing again.
            prepare(track).join()

            if (volumeSettings.isSilent) {
                return@launch
            }

            resume().join()
        }
    }

    fun pause(): Job {
        return GlobalScope.launch(DISPATCHER) {
            try {
                player.let {
                    if (it.isPlaying) {
                        it.pause()
                    }
                }
            } catch (e: IllegalStateException) {
                Logger.error("BgmPlayer stop cause: $e")
            }
        }
    }

    /**
     * force bypasses the silent check.
     */
    fun resume(force: Boolean = false): Job {
        return GlobalScope.launch(DISPATCHER) {
            if (!force && volumeSettings.isSilent) {
                return@launch
            }

            try {
                // Re-prepares the last track after stop or an error; if none was ever prepared,
                // nothing starts because isPrepared stays false.
                if (!isPrepared) {
                    currentTrack?.let {
                        prepare(it).join()
                    }
                }
            } catch (e: IllegalStateException) {
                Logger.error("BgmPlayer stop cause: $e")
                return@launch
            }

            try {
                player.let {
                    // isPrepared is checked again because the re-prepare may have failed.
                    if (!it.isPlaying && isPrepared) {
                        it.start()
                    }
                }
            } catch (e: IllegalStateException) {
                Logger.error("BgmPlayer stop cause: $e")
            }
        }
    }

    /**
     * After this runs, player holds a released instance until the next prepare, so calls on it
     * throw IllegalStateException, which the other methods catch and log.
     */
    fun stop(): Job {
        return GlobalScope.launch(DISPATCHER) {
            try {
                if (player.isPlaying) {
                    player.stop()
                }

                // Cleared before release so that the volume callback and resume treat the player
                // as unusable.
                isPrepared = false

                // TODO: !プレイヤーは再利用出来るようにした方が良いかもしれない
                player.release()
            } catch (e: IllegalStateException) {
                Logger.error("BgmPlayer stop cause: $e")
            }
        }
    }
}
