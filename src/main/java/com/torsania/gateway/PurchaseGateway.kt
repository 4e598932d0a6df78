package com.torsania.gateway

import com.torsania.data.entity.PurchaseEntity

interface PurchaseGateway {
    /**
     * The result is nullable, so callers must handle no purchase for id.
     */
    suspend fun fetchPurchaseInfo(id: String): PurchaseEntity?
}
