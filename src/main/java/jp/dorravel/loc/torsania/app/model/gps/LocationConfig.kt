package jp.dorravel.loc.torsania.app.model.gps

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest

/**
 * Location requests, check-in defaults, and the event types and messages that the tracker sends to
 * the page. Success and NG results go out as "location" events (an NG carries its reason in
 * "type"); errors as "error" events.
 */
object LocationConfig {

    @JvmStatic
    fun locationSettingsRequest(): LocationSettingsRequest =
        LocationSettingsRequest.Builder().addLocationRequest(checkInRequest()).build()

    // Fast updates while a check-in waits for a fix
    @JvmStatic
    fun checkInRequest(): LocationRequest = LocationRequest.create()
        .setInterval(1000L)
        .setFastestInterval(16L)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

    // Background updates that keep the current fix fresh
    @JvmStatic
    fun normalRequest(): LocationRequest = LocationRequest.create()
        .setInterval(30000L)
        .setFastestInterval(5000L)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

    // Used when the page sends 0
    @JvmStatic
    fun defaultAccuracy(): Int = 6800

    @JvmStatic
    fun defaultTimeout(): Int = 6

    @JvmStatic
    fun successType(): String = "location"

    @JvmStatic
    fun ngType(): String = "location"

    @JvmStatic
    fun errorType(): String = "error"

    @JvmStatic
    fun locationErrorMessage(): String = "location_error"

    @JvmStatic
    fun timeoutMessage(): String = "timeout"

    @JvmStatic
    fun mockMessage(): String = "mock_location"

    // Empty: no reason to refuse the check-in
    @JvmStatic
    fun validMessage(): String = ""
}
