package jp.dorravel.loc.torsania.app.model.map.data

import com.google.android.gms.maps.model.LatLng

/**
 * マップ表示のコンテンツ内容のデータクラス
 */
data class ContentData(
        var latLng: LatLng,         // 緯度経度
        var station: StationData,   // 駅データ
        var status: String          // 状態
)
