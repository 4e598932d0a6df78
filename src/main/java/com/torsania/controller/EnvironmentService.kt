/*
 * Forwards environment queries to an injected EnvironmentGateway and returns its results
 * unchanged.
 */
package com.torsania.controller

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.EnvironmentGateway
import org.kodein.di.generic.instance

class EnvironmentService {
    private val gateway: EnvironmentGateway by KodeinHolder.kodein.instance()

    suspend fun fetchEnvironment(): EnvironmentEntity = gateway.fetchEnvironment()
    /**
     * Returns the gateway's whole list of environments; fetchEnvironment above returns a single
     * non-null one.
     */
    suspend fun fetchEnvironments(): List<EnvironmentEntity> = gateway.fetchEnvironments()
}
