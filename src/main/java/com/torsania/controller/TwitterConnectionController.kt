/*
 * Connects the Twitter authorization and account-linking steps to two gateways resolved lazily
 * from Kodein. TwitterAuthGateway handles the consumer key session, the authorization URL and the
 * verifier exchange. SnsConnectionGateway reads stored tokens and connection data and makes the
 * Bonds account calls that take a token string. Each method passes its arguments on unchanged and
 * keeps no state of its own. Only getAccount reads from elsewhere: it takes the current account
 * from ServiceLocator.
 */
package com.torsania.controller

import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.BondsAccountEntity
import com.torsania.data.entity.BondsPlatformEntity
import com.torsania.data.entity.BondsTokenEntity
import com.torsania.data.entity.BondsUserEntity
import com.torsania.data.entity.PlatformEntityData
import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.TwitterAccountEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.data.entity.UserBondsDataEntity
import com.torsania.external.resource.net.NotAuthorizedException
import com.torsania.external.resource.net.TwitterClientException
import com.torsania.di.KodeinHolder
import com.torsania.gateway.SnsConnectionGateway
import com.torsania.gateway.TwitterAuthGateway
import com.torsania.di.ServiceLocator
import org.kodein.di.generic.instance
import twitter4j.TwitterException

class TwitterConnectionController {

    private val twitterAuthGateway: TwitterAuthGateway by KodeinHolder.kodein.instance()
    private val snsConnectionGateway: SnsConnectionGateway by KodeinHolder.kodein.instance()

    fun saveConsumerKeyPair(consumerKeyPair: TwitterConsumerKeyPairEntity) {
        twitterAuthGateway.saveSession(consumerKeyPair.key, consumerKeyPair.secretKey)
    }

    fun getAccount(): AccountEntity {
        // The cast throws when account.value is null or is not an AccountEntity, so call this only
        // once an account has been set.
        return ServiceLocator.accountState.account.value as AccountEntity
    }

    suspend fun getAccessToken(): TwitterAccessTokenEntity {
        return snsConnectionGateway.readTwitterToken()
    }

    fun clearConsumerKeyPair() {
        twitterAuthGateway.clear()
    }

    fun requestAccessToken(oauthVerifier: String): TwitterAccountEntity {
        return twitterAuthGateway.fetchSession(oauthVerifier)
    }

    /**
     * All three declared exceptions come from the gateway and are not caught here.
     */
    @Throws(NotAuthorizedException::class, TwitterClientException::class, TwitterException::class)
    fun requestAuthorizationUrl(callbackUrl: String): String {
        return twitterAuthGateway.authorize(callbackUrl)
    }

    suspend fun getTwitterConnectionData(): PlatformEntityData {
        // Of the whole connection data, only its twitter part is returned.
        return snsConnectionGateway.getSnsConnectionData().twitter
    }

    suspend fun createUser(
        token: String,
        platform: BondsPlatformEntity,
        user: BondsUserEntity,
    ): BondsAccountEntity? {
        // A null result from the gateway is returned as is, as are the nullable results of
        // findPlatform, fetchUser and getLinkedAccounts. Callers must check for null themselves.
        return snsConnectionGateway.putRegisterAccount(token, platform, user)
    }

    suspend fun linkAccounts(token: String, account: BondsAccountEntity, target: BondsAccountEntity) {
        snsConnectionGateway.putLinkAccount(token, account, target)
    }

    suspend fun findPlatform(token: String, platformName: String): BondsPlatformEntity? {
        return snsConnectionGateway.getPlatform(token, platformName)
    }

    suspend fun fetchUser(token: String, platform: BondsPlatformEntity, user: BondsUserEntity): BondsAccountEntity? {
        return snsConnectionGateway.getAccount(token, platform, user)
    }

    suspend fun saveSnsAccount(user: UserBondsDataEntity, token: TwitterAccessTokenEntity) {
        snsConnectionGateway.saveUserData(user, token)
    }

    suspend fun getOneTimeToken(): BondsTokenEntity {
        return snsConnectionGateway.getBondsToken()
    }

    /**
     * Takes the raw token string, in the same form as the token argument of the Bonds calls above.
     */
    suspend fun deleteToken(token: String) {
        snsConnectionGateway.deleteToken(token)
    }

    suspend fun getLinkedAccounts(token: String, account: BondsAccountEntity): List<BondsAccountEntity>? {
        return snsConnectionGateway.getLinkedAccounts(token, account)
    }
}
