/*
 * Account record holding an rid, device id and uuidHash as strings.
 */
package com.torsania.data.entity

data class AccountEntity(
    val rid: String,
    val deviceId: String,
    val uuidHash: String
)
