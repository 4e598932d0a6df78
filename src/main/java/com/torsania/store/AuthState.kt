package com.torsania.store

import com.torsania.util.LiveValue
import com.torsania.util.RunState
import com.torsania.util.SingleEvent

class AuthState {
    /**
     * Starts as INITIALIZING, and the flags below start false.
     */
    val status = LiveValue(RunState.INITIALIZING)
    /**
     * The second part of the pair may be null.
     */
    val stringPairEvent = SingleEvent<Pair<String, String?>>()
    /**
     * Errors and failures are separate channels, each fed only by its own setter.
     */
    val errorEvent = SingleEvent<Exception>()
    val failureEvent = SingleEvent<Exception>()
    val path = LiveValue("")
    val loading = LiveValue(false)
    val ready = LiveValue(false)
    val completed = LiveValue(false)
    fun setStatus(status: RunState){
        this.status.update(status)
    }
    fun setReady(value: Boolean) {
        ready.update(value)
    }
    fun setCompleted(value: Boolean){
        completed.update(value)
    }
    fun setLoading(value: Boolean){
        loading.update(value)
    }

    fun setErrorEvent(e: Exception) {
        errorEvent.emit(e)
    }

    /**
     * Emits both strings together as one Pair event.
     */
    fun setStringPairEvent(primary: String, value: String?){
        stringPairEvent.emit(Pair(primary, value))
    }

    fun setFailureEvent(e: Exception){
        failureEvent.emit(e)
    }
    fun setPath(path: String){
        this.path.update(path)
    }
}
