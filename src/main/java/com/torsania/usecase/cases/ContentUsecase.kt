/*
 * Fetches purchase info for an ID through a new PurchaseService on each call.
 */
package com.torsania.usecase.cases

import com.torsania.controller.PurchaseService
import com.torsania.data.entity.PurchaseEntity

class ContentUsecase{
    suspend fun fetchContent(purchaseId: String): PurchaseEntity{
        return PurchaseService().fetchPurchaseInfo(purchaseId)
    }
}
