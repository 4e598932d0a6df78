package com.torsania.controller

import com.torsania.data.entity.AccountEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.AccountGateway
import org.kodein.di.generic.instance

/**
 * Passes each call through to AccountGateway. KodeinHolder.kodein is read at construction, so
 * DiSetup.configure must run first or construction throws NullPointerException.
 */
class AccountService {
    private val gateway: AccountGateway by KodeinHolder.kodein.instance()

    suspend fun fetchAccount(deviceId: String): AccountEntity? = gateway.fetchAccount(deviceId)

    suspend fun createAccount(rid: String, deviceId: String, uuidHash: String, time: Long, appVersion: String, platform: String, environment: String): AccountEntity =
        gateway.createAccount(rid, deviceId, uuidHash, time, appVersion, platform, environment)

    suspend fun findAccount(rid: String): AccountEntity = gateway.registerAccount(rid)

    suspend fun saveAccount(account: AccountEntity) = gateway.saveAccount(account)
}
