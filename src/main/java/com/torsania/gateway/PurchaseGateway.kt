/*
 * Declares posting purchase data and returning the resulting non-null PurchaseEntity.
 */
package com.torsania.gateway

import com.torsania.data.entity.PurchaseEntity

interface PurchaseGateway {
    suspend fun postPurchase(purchaseData: String): PurchaseEntity
}
