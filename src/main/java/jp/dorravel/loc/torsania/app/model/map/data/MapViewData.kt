/*
 * Reads the title, the subtitle and the polyline_fg flag once, when constructed; a missing key
 * throws JSONException.
 */
package jp.dorravel.loc.torsania.app.model.map.data

import org.json.JSONObject

/**
 * MapActivity の画面表示用データ
 */
class MapViewData(contents: JSONObject) {

    val title = contents.getString("title")           //タイトル
    val subTitle = contents.getString("subtitle")     //サブタイトル
    val isPolyLineFlag = contents.getBoolean("polyline_fg") //経路表示でいいですか的なフラグ
}
