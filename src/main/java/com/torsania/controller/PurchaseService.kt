package com.torsania.controller

import com.torsania.data.entity.PurchaseEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.PurchaseGateway
import org.kodein.di.generic.instance

class PurchaseService {
    private val purchaseGateway: PurchaseGateway by KodeinHolder.kodein.instance()

    /**
     * Despite its fetch name, this sends the id as purchaseData to the gateway's postPurchase and
     * returns the non-null result.
     */
    suspend fun fetchPurchaseInfo(id: String): PurchaseEntity = purchaseGateway.postPurchase(id)
}
