package com.torsania.gateway

import com.torsania.data.entity.BondsAccountEntity
import com.torsania.data.entity.BondsPlatformEntity
import com.torsania.data.entity.BondsSnsConnectionEntity
import com.torsania.data.entity.BondsTokenEntity
import com.torsania.data.entity.BondsUserEntity
import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.UserBondsDataEntity

/**
 * putRegisterAccount and getAccount take identical arguments, and either may return null.
 * getLinkedAccounts and getPlatform may also return null. getPlatform takes the platform id as a
 * String, while getLinkedAccounts takes an account entity.
 */
interface SnsConnectionGateway {
    suspend fun putRegisterAccount(token: String, platform: BondsPlatformEntity, user: BondsUserEntity): BondsAccountEntity?
    suspend fun getBondsToken(): BondsTokenEntity
    suspend fun getSnsConnectionData(): BondsSnsConnectionEntity
    suspend fun deleteToken(token: String)
    suspend fun saveUserData(data: UserBondsDataEntity, token: TwitterAccessTokenEntity)
    suspend fun getLinkedAccounts(token: String, account: BondsAccountEntity): List<BondsAccountEntity>?
    suspend fun putLinkAccount(token: String, account: BondsAccountEntity, target: BondsAccountEntity)
    suspend fun readTwitterToken(): TwitterAccessTokenEntity
    suspend fun getAccount(token: String, platform: BondsPlatformEntity, user: BondsUserEntity): BondsAccountEntity?
    suspend fun getPlatform(token: String, platformId: String): BondsPlatformEntity?
}
