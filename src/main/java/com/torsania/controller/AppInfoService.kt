/*
 * Returns app info from an injected AppInfoGateway; the result is non-null, and the gateway is
 * read from KodeinHolder.
 */
package com.torsania.controller

import com.torsania.data.entity.AppInfoEntity
import com.torsania.di.KodeinHolder
import com.torsania.gateway.AppInfoGateway
import org.kodein.di.generic.instance

class AppInfoService {
    private val appInfoGateway: AppInfoGateway by KodeinHolder.kodein.instance()

    suspend fun fetchAppInfo(): AppInfoEntity = appInfoGateway.fetchAppInfo()
}
