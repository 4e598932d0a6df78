/*
 * Loads or clears a map marker profile in fresh GlobalScope coroutines and publishes it to
 * ServiceLocator's shared mapProfileState.
 */
package com.torsania.usecase.cases

import com.torsania.controller.MapService
import com.torsania.data.entity.MapMarkerProfileEntity
import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MapUsecase {
    /**
     * Returns the launched Job without waiting; the fetched profile goes straight to
     * mapProfileState.updateMarkerProfile.
     */
    fun prepareMarkerProfile(profilePath: String) = GlobalScope.launch {
        launchIgnoreExceptionScope() {
            val markerProfile = MapService().fetchMapData(profilePath)
            ServiceLocator.mapProfileState.updateMarkerProfile(markerProfile)
        }
    }

    /**
     * Runs apart from any pending fetch, so a fetch still in flight may publish its profile after
     * this reset.
     */
    fun resetMarkerProfile() = GlobalScope.launch {
        ServiceLocator.mapProfileState.updateMarkerProfile(MapMarkerProfileEntity(
            false, "", "", listOf())
        )
    }
}
