/*
 * Declares lookups for a single environment and for the full list.
 */
package com.torsania.gateway

import com.torsania.data.entity.EnvironmentEntity

interface EnvironmentGateway {
    suspend fun fetchEnvironment(): EnvironmentEntity
    suspend fun fetchEnvironments(): List<EnvironmentEntity>
}
