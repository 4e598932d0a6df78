package com.torsania.store

import com.torsania.data.entity.MapMarkerProfileEntity
import com.torsania.util.LiveValue

class MapProfileState {
    /**
     * Holds the map marker profile as a value, unlike CheckedLocationState.
     */
    val profile: LiveValue<MapMarkerProfileEntity> = LiveValue()
    fun updateMarkerProfile(profile: MapMarkerProfileEntity){
        this.profile.update(profile)
    }
}
