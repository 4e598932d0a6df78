package com.torsania.data.entity

/**
 * expiredAt is an Int, so it cannot exceed Int.MAX_VALUE.
 */
data class BondsTokenEntity(
    val expiredAt: Int,
    val token: String
)
