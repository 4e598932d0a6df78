package com.torsania.gateway

import com.torsania.data.entity.TopImageResourceProfileEntity

/**
 * loadProfiles reads the saved list and fetchProfiles the server's; the list is saved as a whole.
 * Images are downloaded, checked and deleted one profile at a time.
 */
interface TopImageGateway {
    suspend fun loadProfiles(): List<TopImageResourceProfileEntity>?
    suspend fun fetchProfiles(): List<TopImageResourceProfileEntity>
    suspend fun saveProfiles(profiles: List<TopImageResourceProfileEntity>)
    suspend fun deleteImage(profile: TopImageResourceProfileEntity)
    suspend fun imageExists(profile: TopImageResourceProfileEntity): Boolean
    suspend fun downloadImage(profile: TopImageResourceProfileEntity)
}
