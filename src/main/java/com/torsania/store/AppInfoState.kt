package com.torsania.store

import com.torsania.data.entity.AppInfoEntity
import com.torsania.util.LiveValue

class AppInfoState {
    /**
     * Held privately, so outside code can only push values through setAppInfo.
     */
    private var appInfo: LiveValue<AppInfoEntity> = LiveValue()

    fun setAppInfo(appInfoEntity: AppInfoEntity){
        appInfo.update(appInfoEntity)
    }
}
