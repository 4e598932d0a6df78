/*
 * Reads kana, id and name when constructed; any missing key throws JSONException up to the caller.
 */
package jp.dorravel.loc.torsania.app.model.map.data

import org.json.JSONObject

/**
 * マップ表示の駅データクラス
 */
class StationData(jsonObject: JSONObject) {

    val kana: String //かな
    val id: String   //Id
    val name: String //駅名

    init {
        kana = jsonObject.getString("kana")
        id = jsonObject.getString("id")
        name = jsonObject.getString("name")
    }
}
