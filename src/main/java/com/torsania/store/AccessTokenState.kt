package com.torsania.store

import com.torsania.data.entity.TwitterAccessToken
import com.torsania.util.LiveValue

class AccessTokenState {
    var accessToken = LiveValue<TwitterAccessToken>()
        /**
         * The setter is private, so observers keep one LiveValue; new tokens go through
         * setAccessToken.
         */
        private set
    fun setAccessToken(accessToken: TwitterAccessToken) {
        this.accessToken.update(accessToken)
    }
}
