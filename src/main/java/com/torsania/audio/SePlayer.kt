/*
 * Plays short sound effects through a SoundPool. Construction loads every SoundEffect asset and
 * keeps the returned sound IDs. play then launches a coroutine on the Default dispatcher that
 * skips silent settings, looks up the ID and plays it at the VolumeControl's effective level, and
 * stop pauses the pool's streams.
 */
package com.torsania.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import com.torsania.DencoApplication
import com.torsania.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SePlayer {
  val settings = VolumeControl()

  private val dispatcher = Dispatchers.Default

  private val loadedSounds: MutableMap<SoundEffect, Int> = mutableMapOf()
  /**
   * Both branches build a one-stream pool on the music stream type, using the builder form from
   * API 21 onward.
   */
  private val soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    val builder = AudioAttributes.Builder()
    builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
    builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    builder.setUsage(AudioAttributes.USAGE_GAME)
    val audioAttributes = builder.build()
    SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build()
  } else {
    SoundPool(1, AudioManager.STREAM_MUSIC, 0)
  }

  init {
    // Without an application context nothing is loaded, so play then finds no ID for any effect
    // and does nothing.
    DencoApplication.context?.let { context ->
      val assets = context.assets
      SoundEffect.values().forEach {
        val afd = assets.openFd(it.assetPath())
        loadedSounds[it] = soundPool.load(afd, 1)
        afd.close()
      }
    }
  }

  companion object {}

  /**
   * Some entries share a path, such as Checkin and Pirorin, so the same file is loaded once for
   * each entry. byPath keeps the last entry for a shared path, so fromPath of pirorin gives
   * Pirorin.
   */
  enum class SoundEffect(private val path: String) {
    Checkin("pirorin"),
    StartGame("kirarin"),
    ClickPrimary("pon_0"),
    ClickNegative("pon_1"),
    SlideCarousel("tyukon"),
    RejectConfirm("puwan"),
    AgreeConfirm("tyarin"),
    SlidePartnerCarousel("munyu"),

    Dyurin("dyurin"),
    Kirarin("kirarin"),
    Munyu("munyu"),
    Pipon("pipon"),
    Pirorin("pirorin"),
    Pityun("pityun"),
    Pokon("pokon"),
    Pokon2("pokon_2"),
    Pon0("pon_0"),
    Pon1("pon_1"),
    Pon2("pon_2"),
    Pon3("pon_3"),
    Puwan("puwan"),
    Tyarin("tyarin"),
    Tyukon("tyukon"),

    PokerDeden("poker_deden"),
    PokerRankUp("poker_rank_up"),
    PokerTadaHigh("poker_tada_high"),
    PokerTadaLow("poker_tada_low"),
    PokerTadaMiddle("poker_tada_middle"),
    ReverseCard("reverse_card"),
    StartEvent("start_event"),
    SwapCardHigh("swap_card_high"),
    SwapCardMiddle("swap_card_middle");


    companion object {
      private val byPath = values().associateBy { it.path }
      fun fromPath(value: String): SoundEffect? = byPath[value]
    }

    /**
     * For Pon0 this gives sounds/se/pon_0.ogg.
     */
    fun assetPath() = String.format("sounds/se/%s.ogg", path)
  }

  fun play(track: SoundEffect): Job {
    return GlobalScope.launch(dispatcher) {
      if (settings.isSilent ) {
        return@launch
      }
      loadedSounds[track]?.let {
        try {
          val volume = settings.effectiveLevel
          // Plays at the same volume on both sides, at priority 1, with no loop and at normal
          // rate.
          soundPool.play(it, volume, volume, 1, 0, 1.0f)
        } catch (e: Exception) {
          Logger.error("SePlayer play cause: $e")
        }
      }
    }
  }

  /**
   * Stops the effects that are playing.
   */
  fun stop() {
    soundPool.autoPause()
  }
}
