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

    /**
     * Both gateways resolve lazily from Kodein on first use, so DiSetup must be set up before any
     * call.
     */
    private val twitterGateway: TwitterAuthGateway by KodeinHolder.kodein.instance()
    private val snsConnectionGateway: SnsConnectionGateway by KodeinHolder.kodein.instance()

    fun saveConsumerKeyPair(consumerKeyPair: TwitterConsumerKeyPairEntity) {
        twitterGateway.saveSession(consumerKeyPair.key, consumerKeyPair.secretKey)
    }

    fun getTwitterAccount(): AccountEntity {
        // Unchecked cast: throws if the account value is null or not an AccountEntity.
        val account = ServiceLocator.accountState.account.value as AccountEntity
        return account
    }

    suspend fun getAccessToken(): TwitterAccessTokenEntity {
        return snsConnectionGateway.readTwitterToken()
    }

    fun clearConsumerKeyPair() {
        twitterGateway.clear()
    }

    /**
     * Not suspend, unlike the connection calls below; the exchange runs on the caller's thread.
     */
    fun requestAccessToken(oauthVerifier: String): TwitterAccountEntity {
        return twitterGateway.fetchSession(oauthVerifier)
    }

    /**
     * Also declares twitter4j's TwitterException so Java callers can catch it. Under OAuth 1.0a,
     * the verifier sent to callbackUrl after approval is what requestAccessToken takes.
     */
    @Throws(NotAuthorizedException::class, TwitterClientException::class, TwitterException::class)
    fun requestAuthorizationUrl(callbackUrl: String): String {
        val authorizationUrl = twitterGateway.authorize(callbackUrl)
        return authorizationUrl
    }

    suspend fun getTwitterConnectionData(): PlatformEntityData {
        // Only the twitter field of the fetched result is returned.
        return snsConnectionGateway.getSnsConnectionData().twitter
    }

    suspend fun createUser(
        userId: String,
        platform: BondsPlatformEntity,
        user: BondsUserEntity,
    ): BondsAccountEntity? {
        return snsConnectionGateway.putRegisterAccount(userId, platform, user)
    }

    suspend fun replaceUser(oldUserId: String, user: BondsAccountEntity, createdUser: BondsAccountEntity) {
        snsConnectionGateway.putLinkAccount(oldUserId, user, createdUser)
    }

    suspend fun findUserId(page: String, loginId: String): BondsPlatformEntity? {
        return snsConnectionGateway.getPlatform(page, loginId)
    }

    suspend fun fetchUser(userId: String, platform: BondsPlatformEntity, user: BondsUserEntity): BondsAccountEntity? {
        return snsConnectionGateway.getAccount(userId, platform, user)
    }

    suspend fun saveSnsAccount(user: UserBondsDataEntity, token: TwitterAccessTokenEntity) {
        snsConnectionGateway.saveUserData(user, token)
    }

    suspend fun getSnsConnection(): BondsTokenEntity {
        return snsConnectionGateway.getBondsToken()
    }

    suspend fun deleteUser(userId: String) {
        snsConnectionGateway.deleteToken(userId)
    }

    suspend fun getFollowers(userId: String, user: BondsAccountEntity): List<BondsAccountEntity>? {
        return snsConnectionGateway.getLinkedAccounts(userId, user)
    }
}
