/*
 * Passes a tweet message, with its consumer key pair and access token, straight to the TweetPoster
 * that is resolved lazily from Kodein.
 */
package com.torsania.controller

import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.external.resource.net.TweetFailedException
import com.torsania.di.KodeinHolder
import com.torsania.gateway.TweetPoster
import org.kodein.di.generic.instance

class TweetController {

    private val tweetGateway: TweetPoster by KodeinHolder.kodein.instance()

    /**
     * TweetFailedException is not caught here, so it reaches the caller unchanged.
     */
    @Throws(TweetFailedException::class)
    fun postTweet(message: String, consumerKey: TwitterConsumerKeyPairEntity, accessToken: TwitterAccessTokenEntity) {
        tweetGateway.postTweet(message, consumerKey, accessToken)
    }
}
