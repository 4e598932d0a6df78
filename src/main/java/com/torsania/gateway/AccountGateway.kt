package com.torsania.gateway

import com.torsania.data.entity.AccountEntity

/**
 * fetchAccount may return null. The results of createAccount and registerAccount are never null.
 */
interface AccountGateway {
    suspend fun fetchAccount(deviceId: String): AccountEntity?
    suspend fun createAccount(deviceId: String, nonce: String, signature: String, platformId: Long, nickname: String, token: String, tokenSecret: String): AccountEntity
    suspend fun registerAccount(deviceId: String): AccountEntity
    suspend fun saveAccount(account: AccountEntity)
}
