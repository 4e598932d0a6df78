/*
 * Forwards token fetch and registration to an injected FcmGateway, which is taken from
 * KodeinHolder when the service is built.
 */
package com.torsania.controller

import com.torsania.di.KodeinHolder
import com.torsania.gateway.FcmGateway
import org.kodein.di.generic.instance

class FcmService {
    private val gateway: FcmGateway by KodeinHolder.kodein.instance()

    suspend fun fetchToken(): String = gateway.fetchToken()

    suspend fun registerToken(token: String) = gateway.registerToken(token)
}
