/*
 * Picks the map marker icon for a location's status string, loaded from the app's drawable
 * resources through BitmapDescriptorFactory. The Maps SDK must be initialized before these calls.
 */
package jp.dorravel.loc.torsania.app.model.map.util

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import jp.dorravel.loc.torsania.R
import kotlin.jvm.JvmStatic

/**
 * マップ用のユーティリティクラス
 */
object MapUtil {

    /**
     * マーカアイコンを返すメソッド
     * @param status マーカアイコンステータスコード
     * @return BitmapDescriptor マーカアイコンビットマップディスクリプタ
     */
    @JvmStatic
    fun getMakerIcon(status: String): BitmapDescriptor {

        // The status is matched exactly and case-sensitively. For example, "checkin" gives
        // img_map_pin_checkin, but "Checkin" or an empty string matches no branch and falls to
        // else, which draws the same pin as "accessed". Some statuses use map_pin_ resources
        // rather than img_map_pin_ ones, and "spot_available" maps to map_pin_spot, so resource
        // names cannot be built from the status text.
        return when (status) {
            "accessed" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_accessed)
            "route_inprogress" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_route_inprogress)
            "festa_inprogress" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_festa_inprogress)
            "unavailable" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_unavailable)
            "unaccessed" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_unaccessed)
            "route_accessed" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_route_accessed)
            "unaccessed_month" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_unaccessed_month)
            "festa_spot_completed" -> BitmapDescriptorFactory.fromResource(R.drawable.map_pin_festa_spot_completed)
            "spot_available" -> BitmapDescriptorFactory.fromResource(R.drawable.map_pin_spot)
            "festa_spot_inprogress" -> BitmapDescriptorFactory.fromResource(R.drawable.map_pin_festa_spot_inprogress)
            "checkin" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_checkin)
            "festa_completed" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_festa_completed)
            "checkin_history" -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_checkin_history)
            // 未知のステータスはアクセス済みのアイコンを使う
            else -> BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_accessed)
        }
    }
}
