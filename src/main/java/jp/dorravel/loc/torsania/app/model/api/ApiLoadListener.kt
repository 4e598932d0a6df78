package jp.dorravel.loc.torsania.app.model.api

import java.util.EventListener

/**
 * Told once, when every API of a load has answered; isError is true if any of them failed.
 */
interface ApiLoadListener : EventListener {
    fun onEndDownload(isError: Boolean)
}
