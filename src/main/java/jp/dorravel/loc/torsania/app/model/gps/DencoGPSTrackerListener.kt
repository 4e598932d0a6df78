/*
 * Callbacks through which the tracker hands its owner typed location messages, settings resolution
 * requests, alerts and toasts.
 */
package jp.dorravel.loc.torsania.app.model.gps

import com.google.android.gms.common.api.Status
import java.util.EventListener

interface DencoGPSTrackerListener : EventListener {
    fun sendLocation(type: String, param: String)
    fun resolutionRequired(status: Status)
    fun showMockLocationAlert()
    fun showToast(debugMessage: String, productMessage: String)
    fun showGooglePlayServicesSettingsAlert()
    fun showGPSSettingsAlert()
}
