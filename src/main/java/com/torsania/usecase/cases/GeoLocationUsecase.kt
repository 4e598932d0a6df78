/*
 * Fetches a device location within accuracy, age and timeout limits and publishes it through
 * checkedLocationState. Failures are escalated to panic handling.
 */
package com.torsania.usecase.cases

import com.torsania.controller.GeoLocationService
import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GeoLocationUsecase {
    fun updateLocation(maxAccuracyMeters: Int, maxAgeSeconds: Int, timeoutSeconds: Int) =
        GlobalScope.launch {
            launchEscalateExceptionScope {
                val locationEntity = GeoLocationService().fetchGeoLocation(maxAccuracyMeters, maxAgeSeconds, timeoutSeconds)
                ServiceLocator.checkedLocationState.setCheckedLocation(locationEntity)
            }
        }

    /**
     * prepare and updateLocation each start their own coroutine, so the fetch does not wait for
     * the location refresh to finish.
     */
    fun prepareAndUpdateLocation(maxAccuracyMeters: Int, maxAgeSeconds: Int, timeoutSeconds: Int){
        prepare()
        updateLocation(maxAccuracyMeters, maxAgeSeconds, timeoutSeconds)
    }

    fun prepare() = GlobalScope.launch {
        GeoLocationService().updateLocation()
    }
}
