/*
 * Holds a Twitter account's id and screen name with its non-null token pair.
 */
package com.torsania.data.entity

data class TwitterAccountEntity(
    val id: String,
    val screenName: String,
    val tokenSecret: String,
    val token: String
)
