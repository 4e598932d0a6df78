package com.torsania.store

import com.torsania.data.entity.LocationEntity
import com.torsania.util.SingleEvent

class ProfileEventState {
    /**
     * Location results go out through emit rather than update, unlike ProfileState.
     */
    val checkedLocation = SingleEvent<LocationEntity>()
    fun setProfile(profile: LocationEntity){
        this.checkedLocation.emit(profile)
    }
}
