/*
 * Forwards each account call unchanged to an AccountGateway taken from the Kodein container in
 * KodeinHolder. KodeinHolder.kodein is read when the service is built, so DiSetup.configure must
 * run first.
 */
package com.torsania.controller

import com.torsania.data.entity.AccountEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.AccountGateway
import org.kodein.di.generic.instance

class AccountService {
    private val gateway: AccountGateway by KodeinHolder.kodein.instance()

    suspend fun fetchAccount(deviceId: String): AccountEntity? = gateway.fetchAccount(deviceId)

    suspend fun createAccount(deviceId: String, nonce: String, signature: String, platformId: Long, nickname: String, token: String, tokenSecret: String): AccountEntity =
        gateway.createAccount(deviceId, nonce, signature, platformId, nickname, token, tokenSecret)

    /**
     * This goes to the gateway's registerAccount, not fetchAccount, so its result is never null.
     */
    suspend fun findAccount(deviceId: String): AccountEntity = gateway.registerAccount(deviceId)

    suspend fun saveAccount(account: AccountEntity) = gateway.saveAccount(account)
}
