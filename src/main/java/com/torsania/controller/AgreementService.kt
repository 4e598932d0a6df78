/*
 * Passes agreement lookups to an injected AgreementGateway; the result may be null, and callers
 * must handle that.
 */
package com.torsania.controller

import com.torsania.data.entity.AgreementEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.AgreementGateway
import org.kodein.di.generic.instance

class AgreementService {
    private val gateway: AgreementGateway by KodeinHolder.kodein.instance()

    suspend fun fetchAgreement(): AgreementEntity? = gateway.fetchAgreement()
}
