/*
 * Posts a tweet using a stored consumer key pair and the access token held in ServiceLocator, and
 * reports the result through replaceable callbacks. setCredentials must run before postTweet, and
 * the token needs both parts. Otherwise postTweet returns without calling either callback.
 * postTweet calls the poster directly, not in a coroutine.
 */
package com.torsania.usecase.cases

import com.torsania.controller.TweetController
import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.di.ServiceLocator
import com.torsania.external.resource.net.TweetFailedException

class TwitterShareUsecase{

    /**
     * 投稿成功時コールバック
     */
    private var onSuccess: () -> (Unit) = {

    }

    /**
     * 投稿失敗時コールバック
     * [TweetFailedException] エラーを渡す
     */
    private var onFailure: (TweetFailedException) -> (Unit) = {

    }

    private var consumerKeyPair: TwitterConsumerKeyPairEntity? = null

    /**
     * ツイッター投稿クライアント
     */
    private val tweetPoster = TweetController()

    /**
     * 固定情報登録
     */
    fun setCredentials(consumerKey: String, consumerSecret: String){
        consumerKeyPair = TwitterConsumerKeyPairEntity(consumerKey, consumerSecret)
    }

    /**
     * 成功時に呼び出し
     */
    fun setOnSuccess(callback: () -> Unit) {
        this.onSuccess = callback
    }

    /**
     * 失敗時に呼び出し
     * [TweetFailedException] エラーを渡す
     */
    fun setOnFailure(callback: (TweetFailedException) -> Unit) {
        this.onFailure = callback
    }

    /**
     * 投稿
     * [message] 投稿内容
     */
    fun postTweet(message: String){
        val keyPair = consumerKeyPair ?: return
        val accessToken = ServiceLocator.accessTokenState.accessToken.value
        // Checking both parts here lets them be passed to TwitterAccessTokenEntity below.
        if (accessToken.token == null || accessToken.tokenSecret == null) return
        // ツイッター投稿
        try {
            // A fresh key pair entity is built from the stored one on every post.
            tweetPoster.postTweet(
                message,
                TwitterConsumerKeyPairEntity(
                    keyPair.key,
                    keyPair.secretKey
                ),
                TwitterAccessTokenEntity(
                    accessToken.token,
                    accessToken.tokenSecret
                )
            )
            // Reached only if postTweet does not throw.
            onSuccess()
        } catch (e: TweetFailedException) {
            // Only TweetFailedException is caught. Any other exception goes to the caller, and
            // neither callback runs.
            onFailure(e)
        }
    }
}
