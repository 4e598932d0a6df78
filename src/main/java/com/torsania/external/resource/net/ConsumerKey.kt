/*
 * Pairs a consumer key with its secret, compared by value.
 */
package com.torsania.external.resource.net

data class ConsumerKey(val consumerKey: String, val consumerSecret: String)
