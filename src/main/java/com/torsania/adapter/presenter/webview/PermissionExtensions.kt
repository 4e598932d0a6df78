/*
 * Turns location access for the web view fragment into a suspending yes/no answer.
 * activateLocation first obtains the runtime location permissions and then makes sure GPS or the
 * device location settings are on. The permission step parks a CompletableDeferred behind the
 * file-level permissionCallback. The fragment must forward its permission results to
 * permissionsResultHandler, which completes that deferred; until then the caller stays suspended.
 */
package com.torsania.adapter.presenter.webview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.torsania.DencoApplication
import com.torsania.adapter.presenter.WebViewFragment
import jp.dorravel.loc.torsania.app.model.permission.PermissionCheckUtil
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import kotlinx.coroutines.CompletableDeferred

// Receives the outcome of the pending location permission request
private var permissionCallback: (Boolean) -> Unit = {}

/**
 * Settings are never checked when permission is refused, so false can mean that either step
 * failed.
 */
suspend fun WebViewFragment.activateLocation(): Boolean {
    if (!requestLocationPermission()) {
        return false
    }
    return enableLocationSettings()
}

private suspend fun WebViewFragment.requestLocationPermission(): Boolean {
    // Already granted means no dialog is shown and nothing is awaited.
    if (PermissionCheckUtil.isLocationGrantedPermissions(requireContext())) {
        return true
    }
    val result = CompletableDeferred<Boolean>()
    // Replaces any earlier callback, so only the most recent waiting call is completed by the next
    // result.
    permissionCallback = { result.complete(it) }
    requestPermissions(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ),
        1000
    )
    // Suspends until permissionsResultHandler invokes the callback.
    return result.await()
}

private suspend fun WebViewFragment.enableLocationSettings(): Boolean {
    // A fragment detached from its activity reports false without checking anything.
    val activity = activity ?: return false
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        return true
    }
    val result = CompletableDeferred<Boolean>()
    val builder = LocationSettingsRequest.Builder()
    builder.addLocationRequest(LocationRequest.create())
    val settingsRequest = builder.build()
    // Reached when GPS is off or the service lookup returned null; asks the settings client
    // whether a default LocationRequest can be satisfied.
    LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
        .addOnCompleteListener { task ->
            val exception = task.exception
            if (exception != null && exception is ResolvableApiException) {
                // Ask the user to turn on location services
                exception.startResolutionForResult(activity, 1050)
            }
            // Completes from the task alone: when a resolution dialog was started the task had
            // failed, so this returns false at once and the choice made in that dialog is not
            // awaited here.
            result.complete(task.isSuccessful)
        }
    return result.await()
}

fun WebViewFragment.permissionsResultHandler(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
) {
    // Request code 1000 matches the requestPermissions call in requestLocationPermission.
    when (requestCode) {
        1000 -> {
            // Granted only when the request was answered and every permission was granted
            val permissionsGranted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }

            // If permissions are denied, open the webview permission route
            if (!permissionsGranted) {
                // With no current router nothing is pushed, but the callback below still runs.
                DencoApplication.currentRouter?.push("webview/permission")
            }

            // Execute the callback with the permission result
            permissionCallback.invoke(permissionsGranted)
        }
        else -> {
            // Any other request code is reported as not granted
            permissionCallback.invoke(false)
        }
    }
}
