/*
 * Implements the SNS connection gateway over HTTP and a local preference store. Calls that send no
 * bonds token (fetching the token and the connection status) use one shared client against
 * env.appEntry. Calls that take a token get a token client per call against env.bondsEntry.
 * Response payloads are mapped to entities, and a missing required field raises
 * UndefinedApiStructureException carrying the request URL, except in getAccount, which returns
 * null. Platform data and Twitter OAuth tokens are saved to and read from the store under keys
 * that gain an environment suffix in development builds, so saving and reading must use the same
 * keys.
 */
package com.torsania.adapter.gateways

import com.torsania.adapter.gateways.HttpClientFactory.createTwitterPreferences
import com.torsania.adapter.gateways.HttpClientFactory.createHttpClientWithDefaults
import com.torsania.adapter.gateways.HttpClientFactory.createTokenClient
import com.torsania.data.entity.BondsAccountEntity
import com.torsania.data.entity.BondsPlatformEntity
import com.torsania.data.entity.BondsSnsConnectionEntity
import com.torsania.data.entity.BondsTokenEntity
import com.torsania.data.entity.BondsUserEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.PlatformEntityData
import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.UserBondsDataEntity
import com.torsania.external.resource.net.BondsApi
import com.torsania.external.resource.net.UndefinedApiStructureException
import com.torsania.external.resource.net.payloads.BondsAccountPayload
import com.torsania.external.resource.net.payloads.BondsSnsConnectionPayload
import com.torsania.external.resource.net.payloads.BondsTokenPayload
import com.torsania.external.resource.payloads.BondsPlatformPayload
import com.torsania.util.AppInfo
import com.torsania.util.Logger
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.http.Parameters
import kotlinx.serialization.builtins.serializer

/**
 * [com.torsania.gateway.SnsConnectionGateway]の具象クラス
 * @property [env] 開発環境か本番環境か
 */
class SnsConnectionGateway(
    private val env: EnvironmentEntity,
) : com.torsania.gateway.SnsConnectionGateway {
    /**
     * DB保存クラス
     */
    private val store = createTwitterPreferences()

    /**
     * Shared client for the two calls that send no bonds token; calls that take a token use
     * createClient instead.
     */
    private val clientFactory = createHttpClientWithDefaults { }

    /**
     * トークンAPIベースURL
     */
    private val tokenUrl = env.appEntry.copy(encodedPath = "/api/bonds/token")

    /**
     * ソーシャルアカウント関連付けAPIベースURL
     */
    private val snsConnectionUrl = env.appEntry.copy(encodedPath = "/api/bonds/sns_connection")

    override suspend fun getBondsToken(): BondsTokenEntity {
        Logger.log("DencoApi@get url:$tokenUrl")
        val res = clientFactory.client.get<BondsTokenPayload>(tokenUrl)
        // A body without contents is treated as a malformed response rather than as an empty
        // token.
        val data = res.contents ?: throw UndefinedApiStructureException(tokenUrl)
        return BondsTokenEntity(expiredAt = data.expired_at, token = data.token)
    }

    override suspend fun putRegisterAccount(
        token: String,
        platform: BondsPlatformEntity,
        user: BondsUserEntity
    ): BondsAccountEntity {
        // The path names the account by platform name and user ID: platform "twitter" and user
        // "42" give /platform/account/twitter/42, the same path getAccount reads.
        val url = env.bondsEntry.copy(encodedPath = "/platform/account/${platform.name}/${user.userId}")
        val contents = createClient(token).client.put<BondsAccountPayload>(url) {
            body = FormDataContent(
                Parameters.build {
                    // Sends the user's metaData as platform_nickname when it is present.
                    user.metaData
                        ?.let { append("platform_nickname", it) }
                        ?: append("", "")
                }
            )
        }
        // Each required field is checked in turn; the first null one aborts with the request URL
        // instead of returning a partial account.
        return BondsAccountEntity(
            id = contents.id ?: throw UndefinedApiStructureException(url),
            platformId = contents.platform_id ?: throw UndefinedApiStructureException(url),
            userId = contents.user_id ?: throw UndefinedApiStructureException(url),
            meta = contents.meta ?: throw UndefinedApiStructureException(url),
        )
    }

    /**
     * Reads the connection status of four platforms through the shared client and copies each into
     * a PlatformEntityData of id, name and connection flag.
     */
    override suspend fun getSnsConnectionData(): BondsSnsConnectionEntity {
        Logger.log("DencoApi@get url:$snsConnectionUrl")
        val data = clientFactory.client
            .get<BondsSnsConnectionPayload>(snsConnectionUrl)
            .contents
        // These arguments are positional, so their order must match the BondsSnsConnectionEntity
        // constructor: rock, ekidash, siro, twitter.
        return BondsSnsConnectionEntity(
            PlatformEntityData(
                data.rock.id,
                data.rock.name,
                data.rock.isConnected,
            ),
            PlatformEntityData(
                data.ekidash.id,
                data.ekidash.name,
                data.ekidash.isConnected,
            ),
            PlatformEntityData(
                data.siro.id,
                data.siro.name,
                data.siro.isConnected,
            ),
            PlatformEntityData(
                data.twitter.id,
                data.twitter.name,
                data.twitter.isConnected,
            ),
        )
    }


    /**
     * Saves the platform data first, then the Twitter token. An exception from either is logged
     * and not rethrown, and an exception from the platform save means the token is not saved.
     */
    override suspend fun saveUserData(data: UserBondsDataEntity, token: TwitterAccessTokenEntity) {
        try {
            saveBondsPlatformData(data)
            saveTwitterAuthToken(token)
        } catch (e: Exception) {
            Logger.log("saveUserData has error $e")
        }
    }

    /**
     * Fetches one platform by ID with a token client and keeps only its id and name.
     */
    override suspend fun getPlatform(token: String, platformId: String): BondsPlatformEntity {
        val url = env.bondsEntry.copy(encodedPath = "/platform/$platformId")
        val res = createClient(token).client.get<BondsPlatformPayload>(url)
            ?: throw UndefinedApiStructureException(url)
        return BondsPlatformEntity(
            id = res.id,
            name = res.name,
        )
    }

    /**
     * Reads with the same environment-aware keys that saveTwitterAuthToken writes; when store is
     * null, both fields are null.
     */
    override suspend fun readTwitterToken(): TwitterAccessTokenEntity {
        return TwitterAccessTokenEntity(
            token = store?.load(keyWithEnvironment("oauth_token"), String.serializer()),
            tokenSecret = store?.load(keyWithEnvironment("oauth_token_secret"), String.serializer()),
        )
    }

    override suspend fun deleteToken(token: String) {
        // The token is both the path segment being deleted and the credential of the client that
        // deletes it.
        val url = env.bondsEntry.copy(encodedPath = "/token/$token")
        try {
            return createClient(token).client.delete<Unit>(url)
        } catch (e: Exception) {
            // Any failure is rethrown as UndefinedApiStructureException with the URL, so callers
            // cannot tell network errors from server errors by type.
            throw UndefinedApiStructureException(url)
        }
    }

    override suspend fun getLinkedAccounts(
        token: String,
        account: BondsAccountEntity,
    ): List<BondsAccountEntity>? {
        // The path carries only the source account ID with a trailing slash, unlike the two-ID
        // path in putLinkAccount.
        val url = env.bondsEntry.copy(encodedPath = "/account/link/${account.id}/")
        val res = createClient(token).client.get<List<BondsAccountPayload>>(url)
        // A null list and an empty list both yield null, so callers get either null or a non-empty
        // list.
        return if (res.isNullOrEmpty()) {
            null
        } else {
            res.map {
                // Unlike getAccount, an entry missing any field throws and discards the whole
                // list.
                BondsAccountEntity(
                    id = it.id ?: throw UndefinedApiStructureException(url),
                    platformId = it.platform_id ?: throw UndefinedApiStructureException(url),
                    userId = it.user_id ?: throw UndefinedApiStructureException(url),
                    meta = it.meta ?: throw UndefinedApiStructureException(url),
                )
            }
        }
    }

    override suspend fun getAccount(
        token: String,
        platform: BondsPlatformEntity,
        user: BondsUserEntity
    ): BondsAccountEntity? {
        val url = env.bondsEntry.copy(encodedPath = "/platform/account/${platform.name}/${user.userId}")
        return try {
            createClient(token).client.get<BondsAccountPayload>(url).let {
                // Each `?: return null` returns from getAccount itself because let is inline, so
                // one missing field makes the whole result null.
                BondsAccountEntity(
                    id = it.id ?: return null,
                    platformId = it.platform_id ?: return null,
                    userId = it.user_id ?: return null,
                    meta = it.meta ?: return null,
                )
            }
        } catch (e: Exception) {
            // Any request or parse error also yields null, so a missing account and a failed call
            // look the same to callers.
            null
        }
    }

    /**
     * ソーシャルアカウント関連付けAPIを用いて2つのソーシャルアカウントを関連付けます。
     */
    override suspend fun putLinkAccount(
        token: String,
        account: BondsAccountEntity,
        target: BondsAccountEntity
    ) {
        // Links account to target by putting both IDs in the path, source first.
        val url = env.bondsEntry.copy(encodedPath = "/account/link/${account.id}/${target.id}")
        try {
            return createClient(token).client.put<Unit>(url) {
                body = FormDataContent(Parameters.build { append("", "") })
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * DBに保存する際のキーを生成します。
     * [AppInfo.isDevelopment]がtrueならキーの後に`_`と環境名がつきます。
     */
    private fun keyWithEnvironment(key: String): String {
        // For example, key "oauth_token" with env.name "dev" becomes "oauth_token_dev" in a
        // development build and stays "oauth_token" otherwise, so data saved by one kind of build
        // is not found by the other.
        return if (AppInfo.isDevelopment()) "${key}_${env.name}"
        else key
    }

    /**
     * createTokenClient is called on every request, so each call's client is built from that
     * call's token.
     */
    private fun createClient(token: String): BondsApi {
        return createTokenClient(token) { }
    }

    /**
     * ユーザーのBondsプラットフォームに関する情報を保存します。
     */
    suspend fun saveBondsPlatformData(data: UserBondsDataEntity) {
        // Does nothing if store is null. platformId is stored as a Long, so readers must load it
        // with Long.serializer.
        store?.apply {
            save(keyWithEnvironment("platform_name"), data.platformName, String.serializer())
            save(keyWithEnvironment("platform_id"), data.platformId.toLong(), Long.serializer())
            save(keyWithEnvironment("platform_nick_name"), data.platformNickName, String.serializer())
        }
    }

    /**
     * Twitterとの認証に必要なトークンをDBに保存します。
     */
    suspend fun saveTwitterAuthToken(token: TwitterAccessTokenEntity) {
        // Each token part is saved only when non-null, so a null part leaves any earlier value
        // under its key in place.
        token.token?.let { store?.save(keyWithEnvironment("oauth_token"), it, String.serializer()) }
        token.tokenSecret?.let { store?.save(keyWithEnvironment("oauth_token_secret"), it, String.serializer()) }
    }

    companion object
}
