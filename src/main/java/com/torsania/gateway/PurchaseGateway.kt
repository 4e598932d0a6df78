package com.torsania.gateway

import com.torsania.data.entity.PurchaseEntity

interface PurchaseGateway {
    suspend fun fetchPurchaseInfo(id: String): PurchaseEntity
}
