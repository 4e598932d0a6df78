/*
 * Logs the error codes, then releases the failing player, logging any release failure; returning
 * false makes MediaPlayer call its completion listener too.
 */
package com.torsania.audio

import android.media.MediaPlayer
import com.torsania.util.Logger

object ErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Logger.error("VoicePlayer OnError $what. cause: $extra")
        try {
            mp!!.release()
        } catch (e: Exception) {
            Logger.error("VoicePlayer release cause: $e")
        }
        return false
    }
}
