/*
 * Keeps the access token in a LiveValue; outside code changes it only through setAccessToken.
 */
package com.torsania.store

import com.torsania.data.entity.TwitterAccessTokenEntity
import com.torsania.util.LiveValue

class AccessTokenState {
    var accessToken = LiveValue<TwitterAccessTokenEntity>()
        private set
    fun setAccessToken(accessToken: TwitterAccessTokenEntity) {
        this.accessToken.update(accessToken)
    }
}
