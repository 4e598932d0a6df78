/*
 * Declares the agreement lookup; its result is nullable.
 */
package com.torsania.gateway

import com.torsania.data.entity.AgreementEntity

interface AgreementGateway {
    suspend fun fetchAgreement(): AgreementEntity?
}
