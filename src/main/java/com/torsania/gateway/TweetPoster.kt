/*
 * Posts tweet text with a consumer key pair and an access token, and signals failure by throwing
 * TweetFailedException.
 */
package com.torsania.gateway

import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.external.resource.net.TweetFailedException

interface TweetPoster {
    @Throws(TweetFailedException::class)
    fun postTweet(text: String, key: TwitterConsumerKeyPairEntity, token: TwitterAccessTokenEntity)
}
