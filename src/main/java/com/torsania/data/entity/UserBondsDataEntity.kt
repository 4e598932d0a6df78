/*
 * Holds one platform bond: the platform name, numeric id and nickname.
 */
package com.torsania.data.entity

data class UserBondsDataEntity(
    val platformName: String,
    val platformId: Long,
    val platformNickName: String
)
