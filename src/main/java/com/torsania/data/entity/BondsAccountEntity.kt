package com.torsania.data.entity

/**
 * meta holds string values only.
 */
data class BondsAccountEntity(
    val id: Int,
    val platformId: Int,
    val userId: String,
    val meta: Map<String, String>
)
