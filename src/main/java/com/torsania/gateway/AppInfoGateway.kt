/*
 * Declares the app info lookup, which returns a non-null value.
 */
package com.torsania.gateway

import com.torsania.data.entity.AppInfoEntity

interface AppInfoGateway {
    suspend fun fetchAppInfo(): AppInfoEntity
}
