/*
 * Connection state for four platforms, one PlatformEntityData per named field.
 */
package com.torsania.data.entity

data class BondsSnsConnectionEntity(
    val rock: PlatformEntityData,
    val ekidash: PlatformEntityData,
    val siro: PlatformEntityData,
    val twitter: PlatformEntityData
)
