/*
 * Releases a player once its playback finishes, so it cannot be reused.
 */
package com.torsania.audio

import android.media.MediaPlayer

object CompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        mp!!.release()
    }
}
