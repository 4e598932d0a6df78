/*
 * Wraps twitter4j for a three-step OAuth login and for posting. configure must come first: it
 * creates the OAuthAuthorization with consumer credentials and publishes this instance through
 * getInstance. requestAuthorizationUrl then stores a request token, which verifyAccessToken
 * exchanges with the verifier for an Account. postTweet does not use that state and builds a fresh
 * Twitter instance from the keys passed in. reset clears both tokens and the shared instance.
 */
package com.torsania.external.resource.net

import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.auth.AccessToken as TwitterAccessToken
import twitter4j.auth.OAuthAuthorization
import twitter4j.auth.RequestToken
import twitter4j.conf.ConfigurationContext

class TwitterClient {

  private var authorization: OAuthAuthorization? = null
  private var requestToken: RequestToken? = null

  fun configure(consumerKey: String, consumerSecret: String) {
    authorization = OAuthAuthorization(ConfigurationContext.getInstance()).apply {
      setOAuthConsumer(consumerKey, consumerSecret)
      // Starts from consumer credentials only, with no access token carried over.
      setOAuthAccessToken(null)
    }
    sharedInstance = this
  }

  fun requestAuthorizationUrl(callbackUrl: String): String {
    // The request token is stored before the URL is read, so verifyAccessToken can use it later.
    val requestToken = getAuthorization().getOAuthRequestToken(callbackUrl)?.also {
      this.requestToken = it
    } ?: throw TwitterClientException("request token is not found")

    return requestToken.authorizationURL ?: throw TwitterClientException("authorization URL is not found")
  }

  fun verifyAccessToken(oauthVerifier: String): Account {
    val accessToken = getAuthorization().getOAuthAccessToken(requestToken, oauthVerifier) ?: throw TwitterClientException(
      "access token is not found"
    )

    return Account(
      id = accessToken.userId.toString(),
      screenName = accessToken.screenName,
      token = AccessToken(
        token = accessToken.token,
        tokenSecret = accessToken.tokenSecret
      )
    )
  }

  fun postTweet(
    message: String,
    consumerKey: ConsumerKey,
    accessToken: AccessToken
  ) {
    try {
      TwitterFactory().instance.apply {
        setOAuthConsumer(consumerKey.consumerKey, consumerKey.consumerSecret)
        oAuthAccessToken = TwitterAccessToken(
          accessToken.token,
          accessToken.tokenSecret
        )
        updateStatus(message)
      }
    } catch (e: TwitterException) {
      // Each twitter4j failure is wrapped together with its errorCode.
      throw TweetFailedException(e, e.errorCode)
    }
  }

  private fun getAuthorization(): OAuthAuthorization {
    // Any login step called before configure, or after reset, throws NotAuthorizedException.
    return authorization ?: throw NotAuthorizedException("twitter client is not authorized")
  }

  fun reset() {
    authorization = null
    requestToken = null
    sharedInstance = null
  }

  companion object {
    private var sharedInstance: TwitterClient? = null
    fun getInstance(): TwitterClient? = sharedInstance
  }
}
