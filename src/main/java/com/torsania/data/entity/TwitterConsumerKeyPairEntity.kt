/*
 * Holds a Twitter consumer key and its secret key.
 */
package com.torsania.data.entity

data class TwitterConsumerKeyPairEntity(
    val key: String,
    val secretKey: String
)
