/*
 * Pairs a token with its secret, compared by value.
 */
package com.torsania.external.resource.net

data class AccessToken(val token: String, val tokenSecret: String)
