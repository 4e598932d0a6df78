/*
 * Passes each Twitter OAuth gateway call on to a TwitterClient, stateless itself. The client comes
 * from TwitterClient.getInstance, or a new one is built when that returns null. Consumer
 * credentials, a callback URL and later the OAuth verifier flow through that client. The verified
 * result is turned into an account entity.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.TwitterAccountEntity
import com.torsania.external.resource.net.NotAuthorizedException
import com.torsania.external.resource.net.TwitterClient
import com.torsania.external.resource.net.TwitterClientException
import com.torsania.gateway.TwitterAuthGateway
import twitter4j.TwitterException

class TwitterAuthRepository : TwitterAuthGateway {

    private fun getClient(): TwitterClient {
        // A fresh TwitterClient is built only when getInstance returns null.
        return TwitterClient.getInstance() ?: TwitterClient()
    }

    override fun fetchSession(
        oauthVerifier: String
    ): TwitterAccountEntity {
        // Copies the verified id and screen name plus the token pair into the entity.
        return getClient().verifyAccessToken(oauthVerifier).run {
            TwitterAccountEntity(
                id = id,
                screenName = screenName,
                token = token.token,
                tokenSecret = token.tokenSecret
            )
        }
    }

    override fun clear() {
        getClient().reset()
    }

    override fun saveSession(
        consumerKey: String,
        consumerSecret: String
    ) {
        getClient().configure(consumerKey, consumerSecret)
    }

    @Throws(NotAuthorizedException::class, TwitterClientException::class, TwitterException::class)
    override fun authorize(
        callbackUrl: String
    ): String {
        return getClient().requestAuthorizationUrl(callbackUrl)
    }
}
