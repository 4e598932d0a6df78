/*
 * Gathers app-wide status in one place. Run state, loading, reload and web view flags and the web
 * deeplink are LiveValues changed with update. External URL requests, exceptions and warnings are
 * SingleEvents sent with emit. Each method wraps exactly one field.
 */
package com.torsania.store

import com.torsania.util.LiveValue
import com.torsania.util.RunState
import com.torsania.util.SingleEvent

class SystemState {
    val runningState = LiveValue(RunState.INITIALIZING)
    /**
     * The first value is the primary string and the second is the optional value passed to
     * openExternalUrl.
     */
    val externalUrl = SingleEvent<Pair<String, String?>>()
    val exceptions = SingleEvent<Exception>()
    val warnings = SingleEvent<Exception>()
    val webDeeplink = LiveValue("")
    val loading = LiveValue(false)
    val isReloading = LiveValue(false)
    val webViewEnabled = LiveValue(false)
    fun setRunState(status: RunState){
        this.runningState.update(status)
    }
    fun updateIsReloadWebView(value: Boolean) {
        isReloading.update(value)
    }
    fun setEnabled(value: Boolean){
        webViewEnabled.update(value)
    }
    fun setLoadingVisible(value: Boolean){
        loading.update(value)
    }

    fun setError(e: Exception) {
        exceptions.emit(e)
    }

    fun openExternalUrl(primary: String, value: String?){
        externalUrl.emit(Pair(primary, value))
    }

    /**
     * Goes to warnings, not to exceptions as setError does.
     */
    fun reportError(e: Exception){
        warnings.emit(e)
    }
    fun updateWebDeeplink(path: String){
        this.webDeeplink.update(path)
    }
}
