/*
 * Converts the app's Twitter entities into TwitterClient's key types and posts a tweet with them.
 * The post is skipped when the access token is incomplete.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.external.resource.net.AccessToken
import com.torsania.external.resource.net.ConsumerKey
import com.torsania.external.resource.net.TweetFailedException
import com.torsania.external.resource.net.TwitterClient
import com.torsania.gateway.TweetPoster

class TweetGateway : TweetPoster {
    private val tweetClient = TwitterClient()

    @Throws(TweetFailedException::class)
    override fun postTweet(
        message: String,
        consumerKey: TwitterConsumerKeyPairEntity,
        accessToken: TwitterAccessTokenEntity
    ) {
        val appToken = accessToken.token
        // If either the token or the secret is missing, the method returns without posting or
        // throwing.
        if (appToken == null || accessToken.tokenSecret == null) return
        val twitterConsumerKey: ConsumerKey = ConsumerKey(
            consumerKey.key,
            consumerKey.secretKey
        )
        val twitterAccessToken: AccessToken = AccessToken(
            accessToken.token!!,
            accessToken.tokenSecret!!
        )
        // A TweetFailedException from TwitterClient reaches the caller, as @Throws declares.
        tweetClient.postTweet(message, twitterConsumerKey, twitterAccessToken)
    }
}
