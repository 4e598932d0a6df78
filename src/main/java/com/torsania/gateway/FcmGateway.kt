/*
 * Declares how to fetch a messaging token and register one.
 */
package com.torsania.gateway

interface FcmGateway {
    suspend fun fetchToken(): String
    suspend fun registerToken(token: String)
}
