/*
 * Holds a Twitter access token and its secret; either may be null.
 */
package com.torsania.data.entity

data class TwitterAccessTokenEntity(
    val token: String?,
    val tokenSecret: String?
)
