/*
 * Bonds user record; userId and metaData both default to null.
 */
package com.torsania.data.entity

data class BondsUserEntity(
    val userId: String? = null,
    val metaData: String? = null
)
