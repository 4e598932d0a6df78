/*
 * Gets one location fix that meets caller-given accuracy and age limits, with a timeout fallback.
 * getCurrentLocation registers a short-lived high-accuracy callback and completes a deferred from
 * the first good fix. If the timer fires first, it returns the fix cached in lastLocation instead.
 * That cache is filled only by the long-running updates that startUpdates registers, so the
 * fallback has a value only after those updates have delivered a result. Otherwise the call fails
 * with DencoLocationException.
 */
package com.torsania.external.resource.platform

import android.content.Context
import android.location.Location
import android.os.Looper
import com.torsania.external.resource.payloads.LocationPayload
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CompletableDeferred

class GeoLocation(context: Context) {
    private val client: FusedLocationProviderClient = FusedLocationProviderClient(context)
    /**
     * Written by the background callback on the main looper and read from the timer thread; it
     * stays null until a background result arrives.
     */
    private var lastLocation: Location? = null
    /**
     * Checked and set inside synchronized(this), so the background updates are registered once;
     * nothing resets it.
     */
    private var listening = false
    private val locationRequest: LocationRequest
    private val locationCallback: LocationCallback

    /**
     * Asks for fixes every 1000 ms, and as often as every 16 ms, while a caller is waiting.
     */
    private fun buildHighAccuracyRequest(): LocationRequest {
        return LocationRequest.create().apply {
            setInterval(1000L)
            setFastestInterval(16L)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }
    }



    suspend fun getCurrentLocation(
        maxAccuracyMeters: Int,
        maxAgeSeconds: Int,
        timeoutSeconds: Int
    ): LocationPayload {
        val deferred = CompletableDeferred<LocationPayload>()
        // Long arithmetic, so 30 seconds becomes 30000 ms.
        val timeoutMs = timeoutSeconds * 1000L

        val timer = Timer()
        val callback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // Results can still arrive after the timer or a cancellation has finished the
                // wait, and they are dropped here.
                if (!deferred.isActive) return
                val location = result?.lastLocation ?: return

                val accuracyOk = location.accuracy <= maxAccuracyMeters
                val ageMs = System.currentTimeMillis() - location.time
                val ageOk = ageMs <= maxAgeSeconds * 1000

                // Example: with a 20 m limit and a 5 s limit, a 15 m fix that is 3000 ms old
                // completes the wait, while a 25 m fix keeps it waiting.
                if (accuracyOk && ageOk) {
                    client.removeLocationUpdates(this)
                    timer.cancel()
                    deferred.complete(
                        LocationPayload(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            accuracy = location.accuracy,
                            time = location.time,
                            speed = location.speed,
                            mocked = location.isFromMockProvider
                        )
                    )
                }
            }
        }

        // On timeout, fall back to the last location received by the background updates.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The callback may already have completed the deferred, so the timer does nothing
                // then.
                if (!deferred.isActive) return
                client.removeLocationUpdates(callback)
                timer.cancel()
                // This fallback ignores maxAccuracyMeters and maxAgeSeconds.
                val fallback = this@GeoLocation.lastLocation
                if (fallback != null) {
                    deferred.complete(
                        LocationPayload(
                            latitude = fallback.latitude,
                            longitude = fallback.longitude,
                            accuracy = fallback.accuracy,
                            time = fallback.time,
                            speed = fallback.speed,
                            mocked = fallback.isFromMockProvider
                        )
                    )
                } else {
                    // Reached when no background result exists yet, for example if startUpdates
                    // was never called.
                    deferred.completeExceptionally(DencoLocationException())
                }
            }
        }, timeoutMs)

        // Registered after the timer is armed, so the timeout covers the whole wait.
        client.requestLocationUpdates(buildHighAccuracyRequest(), callback, Looper.getMainLooper())

        // The finally block also removes the callback when the coroutine is cancelled while it
        // awaits.
        return try {
            deferred.await()
        } finally {
            client.removeLocationUpdates(callback)
        }
    }

    /**
     * The background updates registered here are the only source of the timeout fallback.
     */
    suspend fun startUpdates() {
        synchronized(this) {
            if (listening) return
            client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            listening = true
        }
    }

    init {
        // Asks for fixes every 30 s, and as often as every 5 s.
        this.locationRequest = LocationRequest.create().apply {
            setInterval(30000)
            setFastestInterval(5000)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }
        this.locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // A null result keeps the previous cached fix.
                result?.let { this@GeoLocation.lastLocation = it.lastLocation }
            }
        }
    }
}
