package com.torsania.gateway

import com.torsania.data.entity.AccountEntity

/**
 * fetchAccount may return null. The results of createAccount and findAccount are never null.
 */
interface AccountGateway {
    suspend fun fetchAccount(deviceId: String): AccountEntity?
    suspend fun createAccount(rid: String, deviceId: String, uuidHash: String, time: Long, appVersion: String, platform: String, environment: String): AccountEntity
    suspend fun findAccount(rid: String): AccountEntity
    suspend fun saveAccount(account: AccountEntity)
}
