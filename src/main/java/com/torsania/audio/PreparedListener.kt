/*
 * Starts playback when asynchronous preparation ends, so prepareAsync callers never call start
 * themselves; start failures are only logged.
 */
package com.torsania.audio

import android.media.MediaPlayer
import com.torsania.util.Logger

object PreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        try {
            mp.start()
        } catch (e: IllegalStateException) {
            Logger.error("VoicePlayer start cause: $e")
        }
    }
}
