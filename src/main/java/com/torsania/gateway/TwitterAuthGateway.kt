/*
 * Sets the contract for Twitter OAuth sign-in: authorize takes a callback URL and returns a
 * string, and fetchSession exchanges an OAuth verifier for a TwitterAccountEntity.
 */
package com.torsania.gateway

import com.torsania.data.entity.TwitterAccountEntity
import com.torsania.external.resource.net.NotAuthorizedException
import com.torsania.external.resource.net.TwitterClientException
import twitter4j.TwitterException

interface TwitterAuthGateway {
    @Throws(NotAuthorizedException::class, TwitterClientException::class, TwitterException::class)
    fun authorize(callbackUrl: String): String
    fun clear()
    fun fetchSession(oauthVerifier: String): TwitterAccountEntity
    fun saveSession(consumerKey: String, consumerSecret: String)
}
