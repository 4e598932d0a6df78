/*
 * Searches voices by category, target and chapter and saves each one concurrently, or clears
 * stored voices. Both run in background coroutines and return their Jobs so callers can wait on or
 * cancel them.
 */
package com.torsania.usecase.cases

import com.torsania.controller.VoiceController
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class StoryUsecase{

    fun prepareTelling(category: String, target: String, chapter: String): Job{
        return GlobalScope.launch {
            // The Job from this scope is joined, so the outer launch does not finish before the
            // saves do.
            launchIgnoreExceptionScope {
                // 紙芝居リスト更新
                val voiceController = VoiceController()
                val voices = voiceController.searchVoices(category, target ,chapter)
                val asyncTasks = arrayListOf<Deferred<Any?>>()
                // One async save per found voice; an empty search starts none and awaitAll returns
                // at once.
                for (voice in voices){
                    asyncTasks.add(
                            async { voiceController.saveVoice(voice) }
                    )
                }
                awaitAll(*asyncTasks.toTypedArray())
            }.join()
        }
    }

    fun cleanUpVoice(): Job {
        return GlobalScope.launch {
            val voiceController = VoiceController()
            voiceController.clearVoices()
        }
    }

}
