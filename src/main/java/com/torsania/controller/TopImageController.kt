/*
 * Forwards top image requests to a TopImageGateway resolved from Kodein: fetching and saving
 * profile lists, downloading or deleting one profile's image, and listing the stored profiles
 * whose image exists. It keeps no state of its own.
 */
package com.torsania.controller

import com.torsania.data.entity.TopImageResourceProfileEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.TopImageGateway
import org.kodein.di.generic.instance

class TopImageController {

    /**
     * Resolved lazily from Kodein on first use, so DiSetup.configure must have run before any
     * method here runs.
     */
    private val gateway: TopImageGateway by KodeinHolder.kodein.instance()

    suspend fun downloadImage(profile: TopImageResourceProfileEntity) {
        gateway.downloadImage(profile)
    }

    suspend fun getProfiles(): List<TopImageResourceProfileEntity> {
        return gateway.fetchProfiles()
    }

    suspend fun readExistsFileProfiles(): List<TopImageResourceProfileEntity>? {
        // A null result from loadProfiles is returned as null. Otherwise only profiles for which
        // imageExists returns true are kept, so the list can come back empty.
        return gateway.loadProfiles()
            ?.filter { profile ->
                gateway.imageExists(profile)
            }
    }

    suspend fun deleteImage(profile: TopImageResourceProfileEntity) {
        gateway.deleteImage(profile)
    }

    suspend fun saveProfiles(profiles: List<TopImageResourceProfileEntity>) {
        gateway.saveProfiles(profiles)
    }
}
