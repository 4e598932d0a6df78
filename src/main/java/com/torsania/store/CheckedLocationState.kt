package com.torsania.store

import com.torsania.data.entity.LocationEntity
import com.torsania.util.SingleEvent

class CheckedLocationState {
    /**
     * Location results go out through emit rather than update, unlike MapProfileState.
     */
    val checkedLocation = SingleEvent<LocationEntity>()
    fun setCheckedLocation(location: LocationEntity){
        this.checkedLocation.emit(location)
    }
}
