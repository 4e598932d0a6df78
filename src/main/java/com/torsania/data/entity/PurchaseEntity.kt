/*
 * Purchase result that carries only a single message string.
 */
package com.torsania.data.entity

data class PurchaseEntity(
    val message: String
)
