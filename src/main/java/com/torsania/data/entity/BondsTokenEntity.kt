package com.torsania.data.entity

/**
 * expired_at is an Int, so it cannot exceed Int.MAX_VALUE.
 */
data class BondsTokenEntity(
    val expired_at: Int,
    val token: String
)
