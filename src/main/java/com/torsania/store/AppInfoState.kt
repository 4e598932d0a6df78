/*
 * Holds app info in a LiveValue whose reference never changes, because appInfo is a val.
 */
package com.torsania.store

import com.torsania.data.entity.AppInfoEntity
import com.torsania.util.LiveValue

class AppInfoState {
    /**
     * Values are pushed through setAppInfo.
     */
    val appInfo: LiveValue<AppInfoEntity> = LiveValue()

    fun setAppInfo(appInfoEntity: AppInfoEntity){
        appInfo.update(appInfoEntity)
    }
}
