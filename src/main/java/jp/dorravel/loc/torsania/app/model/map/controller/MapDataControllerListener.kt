package jp.dorravel.loc.torsania.app.model.map.controller

import java.util.EventListener

/**
 * MapDataController のリスナークラス
 */
interface MapDataControllerListener : EventListener {
    /**
     * マップの設定を行うメソッド
     */
    fun doSetupMap()
}
