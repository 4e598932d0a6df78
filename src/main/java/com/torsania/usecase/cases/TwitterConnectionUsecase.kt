/*
 * Links a Twitter account, obtained through an OAuth verifier, to accounts on the Bonds service,
 * then records the Twitter access token locally. The caller picks a flow (existing or new user)
 * and passes a lambda that runs with this object as receiver, calling the query and commit methods
 * in between. Required state sits in nullable backing fields behind getters that throw
 * TwitterConnectionException until assigned, so setupBondsInfo must run before any Bonds member is
 * read. Every flow clears the stored consumer key pair when it ends, whether it succeeds or
 * throws.
 */
package com.torsania.usecase.cases

import com.torsania.controller.TwitterConnectionController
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
import com.torsania.di.ServiceLocator
import com.torsania.external.resource.net.NotAuthorizedException
import com.torsania.external.resource.net.TwitterClientException
import twitter4j.TwitterException

class TwitterConnectionUsecase {
    private val repository=TwitterConnectionController()
    private val dencoNativeId="denco:native"
    private val serviceName="twitter"
    private val platformNicknameKey="platform_nickname"
    /**
     * Set only by cancel() and never reset, so once cancelled this instance skips every later
     * register or commit step and both overwrite checks return false.
     */
    var cancelled = false
        private set

    /**
     * Filled only when shouldOverwriteTwitterAccount finds a linked account; otherwise it keeps
     * any earlier value.
     */
    var platformNickname:String?=null
        private set

    private var bondsOneTimeTokenValue:BondsTokenEntity?=null
    /**
     * Assigned in setupBondsInfo; reading it earlier throws instead of returning null.
     */
    private val bondsOneTimeToken:BondsTokenEntity get() = bondsOneTimeTokenValue
        ?: throw TwitterConnectionException("Bonds one-time token is not initialized.")

    private fun getAccount():AccountEntity{
        return repository.getAccount()
    }


    private var dencoAccountValue:BondsAccountEntity?=null
    private val dencoAccount:BondsAccountEntity get() = dencoAccountValue
        ?: throw TwitterConnectionException("Denco account of Bonds is not initialized.")
    private var dencoPlatformValue:BondsPlatformEntity?=null
    private val dencoPlatform:BondsPlatformEntity get() = dencoPlatformValue
        ?: throw TwitterConnectionException("Denco platform of Bonds is not initialized.")
    private var bondsTwitterAccountValue:BondsAccountEntity?=null
    private val bondsTwitterAccount:BondsAccountEntity get() = bondsTwitterAccountValue
        ?: throw TwitterConnectionException("Twitter account of Bonds is not initialized.")

    private var twitterPlatformValue:BondsPlatformEntity?=null
    private val twitterPlatform:BondsPlatformEntity get() = twitterPlatformValue
        ?: throw TwitterConnectionException("Twitter platform of Bonds is not initialized.")
    private var twitterAccountValue:TwitterAccountEntity?=null
    /**
     * Set by loadTwitterAccount from the verifier exchange; both flows load it first, so the
     * action can read it.
     */
    val twitterAccount:TwitterAccountEntity get() = twitterAccountValue
        ?: throw TwitterConnectionException("Twitter account is not initialize.")

    /**
     * Uses the rid of the current account with no screen name, while buildTwitterParams supplies
     * both id and screen name.
     */
    private fun buildAuthParams():BondsUserEntity{
        return BondsUserEntity(getAccount().rid,null)
    }
    private fun buildTwitterParams():BondsUserEntity{
        return BondsUserEntity(twitterAccount.id,twitterAccount.screenName)
    }

    private fun cleanup() {
        repository.clearConsumerKeyPair()
    }

    fun setConsumerKeyPair(consumerKeyPair: TwitterConsumerKeyPairEntity) {
        repository.saveConsumerKeyPair(consumerKeyPair)
    }

    @Throws(NotAuthorizedException::class, TwitterClientException::class, TwitterException::class)
    fun requestAuthorizationUrl(callbackUrl: String): String {
        return repository.requestAuthorizationUrl(callbackUrl)
    }

    private fun loadTwitterAccount(verifier: String) {
        twitterAccountValue = repository.requestAccessToken(verifier)
    }

    /**
     * Runs in this order: exchange the verifier, resolve Bonds state, then run the action. A
     * failure at any step still clears the key pair before the error is rethrown unchanged.
     */
    suspend fun startConnectionForExistingUser(verifier: String, action: suspend TwitterConnectionUsecase.()->Unit) {
        try {
            loadTwitterAccount(verifier)
            setupBondsInfo()
            action.invoke(this)
        } catch (error: Throwable) {
            cleanup()
            throw error
        }
        cleanup()
    }

    /**
     * Skips setupBondsInfo, so the action must call it before touching any Bonds member, or those
     * getters throw.
     */
    suspend fun startConnectionForNewUser(verifier: String, action: suspend TwitterConnectionUsecase.()->Unit) {
        try {
            loadTwitterAccount(verifier)
            action.invoke(this)
        } catch (error: Throwable) {
            cleanup()
            throw error
        }
        cleanup()
    }

    internal suspend fun getTwitterAccountConnectedToDencoAccount(): BondsAccountEntity?{
        val accounts=repository.getLinkedAccounts(bondsOneTimeToken.token,dencoAccount)
        // Returns the first linked account on the Twitter platform whose meta holds the nickname
        // key, or null if the list is null or nothing matches.
        return accounts?.find { it.platformId==twitterPlatform.id && it.meta.containsKey(platformNicknameKey) }
    }
    internal suspend fun saveConnectionData(){
        // linkAccounts runs first; if it throws, the one-time token is not deleted.
        repository.linkAccounts(bondsOneTimeToken.token,dencoAccount,bondsTwitterAccount)
        repository.deleteToken(bondsOneTimeToken.token)
    }

    suspend fun shouldOverwriteDencoAccount(): Boolean{
        val connectedAccount = getDencoAccountConnectedToTwitterAccount()
        // Example: a linked account with id 7 while dencoAccount has id 9 means another account
        // holds this Twitter link, so the result is true; equal ids give false.
        val connected = connectedAccount != null && connectedAccount.id != dencoAccount.id
        return !cancelled && connected
    }

    internal suspend fun getDencoAccountConnectedToTwitterAccount(): BondsAccountEntity?{
        val accounts=repository.getLinkedAccounts(bondsOneTimeToken.token,bondsTwitterAccount)
        return accounts?.find { it.platformId==dencoPlatform.id  }
    }

    suspend fun getBondsUser(): PlatformEntityData {
        return repository.getTwitterConnectionData()
    }

    internal suspend fun registerConnection(){
        val userBondsData= UserBondsDataEntity(serviceName,twitterAccount.id.toLong(),twitterAccount.screenName)
        val accessToken=TwitterAccessTokenEntity(twitterAccount.token,twitterAccount.tokenSecret)
        // The shared token state is updated before saving, so it already holds the token if
        // saveSnsAccount throws.
        ServiceLocator.accessTokenState.setAccessToken(accessToken)
        repository.saveSnsAccount(userBondsData,accessToken)
    }

    internal suspend fun setupBondsInfo(){
        // Order matters: the token feeds every later call, and both platforms must be set before
        // the account lookups, because those read the platform getters.
        bondsOneTimeTokenValue =repository.getOneTimeToken()
        val token = bondsOneTimeToken.token
        dencoPlatformValue =repository.findPlatform(token, dencoNativeId)
        twitterPlatformValue =repository.findPlatform(token, serviceName)
        dencoAccountValue =getOrRegisterBondsAccount(token, dencoPlatform, buildAuthParams())
        bondsTwitterAccountValue =getOrRegisterBondsAccount(token, twitterPlatform, buildTwitterParams())
    }

    suspend fun shouldOverwriteTwitterAccount(): Boolean {
        val connected = getTwitterAccountConnectedToDencoAccount()
        if (connected != null) {
            // The cast throws ClassCastException if the stored value is not a String.
            platformNickname = connected.meta[platformNicknameKey] as String?
        }
        return !cancelled && connected != null
    }

    fun cancel() {
        cancelled = true
    }

    suspend fun registerConnectionIfActive() {
        if (cancelled) return
        registerConnection()
    }

    // Falls back to the second repository call when the first yields no account.
    internal suspend fun getOrRegisterBondsAccount(
        token: String,
        platform: BondsPlatformEntity,
        user: BondsUserEntity
    ): BondsAccountEntity? {

        // A null from both calls is stored as-is, so the matching getter throws on its next read.
        return repository.createUser(token, platform, user)
            ?: repository.fetchUser(token, platform, user)
    }

    /**
     * Links the accounts first, then stores the SNS account; a failure in linking leaves nothing
     * stored.
     */
    suspend fun commitConnectionForExistingUser() {
        if (cancelled) return

        saveConnectionData()
        registerConnection()
    }
}
