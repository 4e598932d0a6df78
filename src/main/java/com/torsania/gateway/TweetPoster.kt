package com.torsania.gateway

import com.torsania.data.entity.TwitterAccessToken
import com.torsania.data.entity.TwitterConsumerKeyPair
import com.torsania.external.resource.net.TweetFailedException

interface TweetPoster {
    @Throws(TweetFailedException::class)
    fun postTweet(text: String, key: TwitterConsumerKeyPair, token: TwitterAccessToken)
}
