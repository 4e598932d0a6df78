package com.torsania.gateway

import com.torsania.data.entity.BondsAccountEntity
import com.torsania.data.entity.BondsPlatformEntity
import com.torsania.data.entity.BondsSnsConnectionEntity
import com.torsania.data.entity.BondsTokenEntity
import com.torsania.data.entity.BondsUserEntity
import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.UserBondsDataEntity

/**
 * createTweet and loadTweet take identical arguments, and either may return null.
 * fetchTweets and fetchQuery may also return null. fetchQuery takes platform as a String, while
 * fetchTweets takes an entity.
 */
interface TwitterGateway {
    suspend fun createTweet(text: String, key: BondsPlatformEntity, token: BondsUserEntity): BondsAccountEntity?
    suspend fun fetchTimeline(): BondsTokenEntity
    suspend fun fetchTwitterProfile(): BondsSnsConnectionEntity
    suspend fun deleteTweet(id: String)
    suspend fun sendDraft(user: UserBondsDataEntity, auth: TwitterAccessTokenEntity)
    suspend fun fetchTweets(text: String, platform: BondsAccountEntity): List<BondsAccountEntity>?
    suspend fun replaceTweet(id: String, text: BondsAccountEntity, user: BondsAccountEntity)
    suspend fun fetchPost(): TwitterAccessTokenEntity
    suspend fun loadTweet(text: String, key: BondsPlatformEntity, token: BondsUserEntity): BondsAccountEntity?
    suspend fun fetchQuery(text: String, platform: String): BondsPlatformEntity?
}
