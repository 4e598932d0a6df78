/*
 * Singleton entry point that sends play, stop and pause requests to three lazily created players
 * for music, effects and voice, and passes volume and mute settings into each player's volume
 * control. pauseAll pauses music and voice but stops effects, and resumePlayback resumes only
 * music and voice.
 */
package com.torsania.audio

import kotlinx.coroutines.Job
import kotlin.properties.Delegates

@Suppress("MemberVisibilityCanBePrivate", "unused")
object AudioController {

  fun resumeBgm() {
    bgmPlayer.resume(true)
  }

  fun playVoiceSample(): Job {
    return voicePlayer.playSample()
  }

  fun resumePlayback() {
    bgmPlayer.resume()
    voicePlayer.resume()
  }

  fun stopAll() {
    stopBgm()
    stopSe()
    stopVoice()
  }

  fun stopBgm(): Job {
    return bgmPlayer.stop()
  }

  fun stopSe() {
    sePlayer.stop()
  }

  fun stopVoice(): Job {
    return voicePlayer.stop()
  }

  fun pauseAll() {
    bgmPlayer.pause()
    voicePlayer.pause()
    stopSe()
  }

  private val bgmPlayerLazy = lazy { BgmPlayer() }
  private val sePlayerLazy = lazy { SePlayer() }
  private val voicePlayerLazy = lazy { VoicePlayer() }

  val bgmPlayer: BgmPlayer by bgmPlayerLazy
  val sePlayer: SePlayer by sePlayerLazy
  val voicePlayer: VoicePlayer by voicePlayerLazy

  var playEnabled = true

  /**
   * With playEnabled false the track goes to prepare instead of play, so no music starts.
   */
  fun playBgm(track: BgmPlayer.Track) {
    if(playEnabled){
      bgmPlayer.play(track)
    }else{
      bgmPlayer.prepare(track)
    }
  }

  fun playSe(track: SePlayer.SoundEffect): Job {
    return sePlayer.play(track)
  }

  fun playVoice(name: String): Job {
    return voicePlayer.play(name)
  }

  /**
   * The callback runs only on assignment, so an initial value reaches no player until the property
   * is first set, and each set creates its player through the lazy delegate.
   */
  var bgmVolume by Delegates.observable(0f) { _, _, newValue ->
    bgmPlayer.volumeSettings.level = newValue
  }

  var seVolume by Delegates.observable(0f) { _, _, newValue ->
    sePlayer.settings.level = newValue
  }

  var voiceVolume by Delegates.observable(0f) { _, _, newValue ->
    voicePlayer.volume.level = newValue
  }

  var mute by Delegates.observable(true) { _, _, newValue ->
    bgmPlayer.volumeSettings.mute = newValue
    sePlayer.settings.mute = newValue
    voicePlayer.volume.mute = newValue
  }
}
