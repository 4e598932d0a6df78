/*
 * Keeps one account record per environment in an optional preference store and creates accounts
 * through a form POST to the native register endpoint. fetchAccount returns the stored record;
 * when there is none, it rebuilds one from a stored user id and an encoded auth-info string, then
 * saves the result under the account key. createAccount and registerAccount post to the same URL
 * and map the response to an AccountEntity without saving it. When the store is null, saving does
 * nothing and fetching returns null.
 */
package com.torsania.adapter.gateways

import com.torsania.adapter.gateways.HttpClientFactory.createHttpClient
import com.torsania.adapter.gateways.HttpClientFactory.createPreferenceStore
import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.external.resource.payloads.AccountPayload
import com.torsania.external.resource.payloads.AuthInfoPayload
import com.torsania.external.resource.payloads.RegisterPayload
import com.torsania.util.Logger
import com.torsania.util.StringDecoder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.serializer

class AccountGateway(env: EnvironmentEntity) : com.torsania.gateway.AccountGateway {

    /**
     * The environment name scopes the record, so an environment named "dev" uses the key
     * "dev.account.r1".
     */
    private val accountKey = "${env.name}.account.r1"
    /**
     * The store can be null, so every use goes through a safe call or a null check.
     */
    private val store = createPreferenceStore()

    private val httpClient = createHttpClient {}
    /**
     * Keeps the other parts of the environment's app entry URL and replaces only the path.
     */
    private val baseUrl = env.appEntry.copy(encodedPath = "/auth/native/register")

    /**
     * These keys use the uppercased environment name and are only read here, never written.
     */
    private val userInfoKey = "user_info.user_rid_${env.name.uppercase()}"
    private val authInfoKey = "auth_info:3:${env.name.uppercase()}"

    override suspend fun saveAccount(account: AccountEntity) {
        val payload = AccountPayload(account.rid, account.deviceId, account.uuidHash)
        store?.save(accountKey, payload, AccountPayload.serializer())
    }

    override suspend fun fetchAccount(deviceId: String): AccountEntity? {
        // A saved record always wins, and the fallback runs only when it is missing.
        val account = store?.load(accountKey, AccountPayload.serializer())
        return if (account != null) AccountEntity(account.rid, account.deviceId, account.uuidHash) else {
            fetchAccountFromAuthInfo(deviceId)
        }
    }

    // Rebuilds the account from the stored user id and auth info, then saves it.
    private suspend fun fetchAccountFromAuthInfo(deviceId: String): AccountEntity? {
        // This early return lets the later store calls skip safe calls.
        if (store == null) {
            return null
        }

        val rid = store.load(userInfoKey, String.serializer())
        if (rid == null) {
            return null
        }

        val authInfo = store.load(authInfoKey, String.serializer())
        if (authInfo == null) {
            return null
        }

        // Any decode or parse failure is logged and turned into null instead of being thrown.
        return try {
            val authInfoPayload = Json.decodeFromString(AuthInfoPayload.serializer(), StringDecoder.decode(authInfo, null))
            AccountEntity(rid = rid, deviceId = deviceId, uuidHash = authInfoPayload.uuidToken)
                .apply {
                    // Saving the rebuilt account lets the next fetchAccount read it straight from
                    // accountKey.
                    saveAccount(this)
                }
        } catch (e: Exception) {
            Logger.error("$e")
            null
        }
    }

    override suspend fun createAccount(
        deviceId: String,
        nonce: String,
        signature: String,
        platformId: Long,
        nickname: String,
        token: String,
        tokenSecret: String
    ): AccountEntity {
        val url = baseUrl
        Logger.debug("$url")
        // The response body is deserialized into RegisterPayload, and callers must call
        // saveAccount themselves to keep the result.
        val payload = httpClient.client.post<RegisterPayload>(url) {
            body = FormDataContent(Parameters.build {
                append("device_id", deviceId)
                append("platform", "twitter")
                // The numeric id is sent as its decimal text.
                append("platform_id", "$platformId")
                append("platform_nickname", nickname)
                append("platform_token", token)
                append("platform_token_secret", tokenSecret)
                append("platform_nonce", nonce)
                append("platform_signature", signature)
            })
        }

        return AccountEntity(payload.rid, deviceId, payload.uuidHash)
    }

    override suspend fun registerAccount(deviceId: String): AccountEntity {
        val url = baseUrl
        Logger.debug("$url")
        val payload = httpClient.client.post<RegisterPayload>(url) {
            // Only the device id is sent, with no platform fields.
            body = FormDataContent(Parameters.build {
                append("device_id", deviceId)
            })
        }

        return AccountEntity(payload.rid, deviceId, payload.uuidHash)
    }
}
