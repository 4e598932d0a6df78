/*
 * Turns a JSON response into the map screen's header data and a list of station markers, then
 * signals a registered listener that the map can be set up. The "contents" value is read as a
 * string and parsed again as its own JSON object. Its fields fill mapViewData, and each
 * "locations" entry becomes a ContentData holding lat/lng, station and status. Register the
 * listener before calling setUpData, or doSetupMap is never called for that parse.
 */
package jp.dorravel.loc.torsania.app.model.map.controller

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import jp.dorravel.loc.torsania.app.model.map.data.ContentData
import jp.dorravel.loc.torsania.app.model.map.data.MapViewData
import jp.dorravel.loc.torsania.app.model.map.data.StationData
import com.torsania.util.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * マップのデータを扱うコントローラクラス
 */
class MapDataController(context: Context) {

    companion object {
        const val REQUEST_TAG = "map"  //リクエストのタグ
    }

    /**
     * Nullable so that parsing still works with no listener registered; unRegisterListener sets it
     * back to null.
     */
    private var mapDataControllerListener: MapDataControllerListener? = null  //リスナー

    var context: Context = context

    /**
     * Reading mapViewData before setUpData has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapViewData: MapViewData           //マップの画面表示用データ
    /**
     * setUpData never clears this list, so a second call appends its locations after those from
     * the first.
     */
    val contentDataList = ArrayList<ContentData>()  //コンテンツ分のリスト

    /**
     * データのコントローラクラスのリスナー登録
     * @param listener
     */
    fun registerListener(listener: MapDataControllerListener) {
        mapDataControllerListener = listener
    }

    /**
     * データのコントローラクラスのリスナー解除
     */
    fun unRegisterListener() {
        mapDataControllerListener = null
    }

    /**
     * JSONデータからJavaのクラスオブジェクトへパースするメソッド
     * @param json jsonの文字
     */
    fun setUpData(json: String) {

        //jsonを解析
        try {
            // A missing key or wrong type anywhere below throws JSONException, which is only
            // logged. Markers added before the failure stay in contentDataList.
            val jObject = JSONObject(json)

            //contentsだけ抽出
            val tempStr = jObject.getString("contents")
            val obContents = JSONObject(tempStr)

            Logger.debug("[TEST] json String $json")
            Logger.debug("[TEST] json String contents $obContents")

            //MapViewData取得
            mapViewData = MapViewData(obContents)

            //locationsの存在チェック
            if (obContents.has("locations")) {
                //locations取得
                val arrayLocations = obContents.getJSONArray("locations")

                //temp用
                var tempObject: JSONObject

                //locationsのループ
                for (i in 0 until arrayLocations.length()) {
                    //1つ分のlocationを取り出す
                    tempObject = arrayLocations.getJSONObject(i)

                    //StationData取得
                    val station = tempObject.getString("station")
                    // Like "contents", the "station" value is taken as a string and parsed again.
                    val obStation = JSONObject(station)
                    val stationData = StationData(obStation)

                    contentDataList.add(ContentData(
                            LatLng(tempObject.getDouble("lat"), tempObject.getDouble("lng")),
                            stationData,
                            tempObject.getString("status")
                    ))
                }
            }

            // Reached only when every location parsed without error.
            parsingSuccess()

        } catch (e: JSONException) {
            Logger.debug("[TEST] json error $e")
        }
    }

    /**
     * データのパースが成功した時に食らうメソッド
     */
    private fun parsingSuccess() {
        //リスナーが生成されているときのみ
        mapDataControllerListener?.doSetupMap()
    }
}
