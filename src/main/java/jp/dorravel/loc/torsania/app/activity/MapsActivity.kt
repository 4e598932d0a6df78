/*
 * Shows content points fetched from a server path on a Google Map, with markers, an optional
 * polyline, a title and a subtitle. onCreate reads the "profilePath" extra and registers the
 * activity as the listener of a MapDataController. onResume then asks for the map asynchronously,
 * and once it is ready the activity either requests the content or draws what the controller
 * already holds. The response body goes to the controller's setUpData, and drawing runs through
 * setUpMap, reached directly or through the doSetupMap override. Load errors come back as an
 * EventBus AlertDialogEvent, which is shown only while the activity is registered between onStart
 * and onStop.
 */
package jp.dorravel.loc.torsania.app.activity

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import de.greenrobot.event.EventBus

import io.repro.android.Repro

import com.torsania.headers.AppSession
import com.torsania.headers.RequestHeaders
import com.torsania.util.Logger

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.model.map.controller.MapDataController
import jp.dorravel.loc.torsania.app.model.map.controller.MapDataControllerListener
import jp.dorravel.loc.torsania.app.model.map.util.MapUtil
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent

/*
    Map Mode
 */

class MapsActivity : BaseMapsActivity(), MapDataControllerListener {
    /**
     * Left unset when the extra is missing, so every read is guarded by ::path.isInitialized to
     * avoid an UninitializedPropertyAccessException.
     */
    private lateinit var path: String
    /**
     * Stays null until onMapReady runs, and serves as the "map already set up" flag for
     * setUpMapIfNeeded and onStart.
     */
    private var map: GoogleMap? = null
    /**
     * Camera target used with DEFAULT_ZOOM when the controller holds no content.
     */
    private val DEFAULT_LATLNG = LatLng(34.7857324, 134.3756902)
    private val DEFAULT_ZOOM = 5
    /**
     * Zoom for a single point; setCenterPosition jumps to 18 and then animates out to 17.
     */
    private val DEFAULT_STATION_ZOOM = 18
    /**
     * Assigned in onCreate, which runs before onStart and onResume, where this field is read.
     */
    private lateinit var mapDataController: MapDataController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // The error message below reads Config, which the program's application does not set up.
        Config.initConfigKotlin(applicationContext.resources)


        // Get the Intent that started this activity and extract the string
        val intent = intent
        // extras can be null, hence the safe call in the check below.
        val bundle = intent.extras
        // path is set only when the "profilePath" extra is present; without it nothing is fetched
        // and the map shows the default position.
        if (bundle?.getString("profilePath") != null) {
            // This local shadows the property; the check above lets the compiler smart-cast bundle
            // to non-null here.
            val path = bundle.getString("profilePath")
            this.path = path
        }
        findViewById<ImageButton>(R.id.map_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finishWithMaintainAudioStatus()
            }
        })



        // Paired with unRegisterListener in onDestroy.
        mapDataController = MapDataController(applicationContext)
        mapDataController.registerListener(this)
        Repro.track("open:map")
    }

    override fun onResume() {
        super.onResume()

        // Do a null check to confirm that we have not already instantiated the map.
        setUpMapIfNeeded()


    }

    /**
     * While on screen this activity shows the load error that ErrorListener posts.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // A load that onStop cancelled before its answer is asked again.
        if (map != null && mapDataController.contentDataList.isEmpty() && ::path.isInitialized) {
            // On the first start map is still null, so this is skipped and onMapReady issues the
            // request instead, avoiding a second request for the same load.
            requestContent(path)
        }
    }

    /**
     * Dropping tagged requests on stop stops a late response from updating the controller while
     * hidden; onStart asks again.
     */
    override fun onStop() {
        // Cancel pending map requests
        NetworkQueue.cancelAll(MapDataController.REQUEST_TAG)
        // Unregistering here means an error posted while the activity is hidden reaches no dialog.
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    /**
     * EventBus calls methods with this name on the main thread, which the dialog needs; the
     * activity is the dialog's context.
     */
    fun onEventMainThread(event: AlertDialogEvent) {
        event.makeDialog(this).show()
    }

    override fun onDestroy() {
        mapDataController.unRegisterListener()
        super.onDestroy()
    }


    /**
     * Runs on every onResume but returns once map is set, so the map and its listener are
     * configured only after the first ready callback.
     */
    private fun setUpMapIfNeeded() {
        // 地図未設定の場合のみ
        if (map != null) {
            return
        }

        // マップ表示

        // 地図が表示されたかの判定
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                map = googleMap
                if (map != null) {
                    // mapDataControllerに記事の配列が格納されてなかったら
                    if (mapDataController.contentDataList.isEmpty() && ::path.isInitialized) {
                        // 記事一覧を取得してセット
                        requestContent(path)
                    } else {
                        // Also taken when there is no path: with an empty list, setUpMap just
                        // moves the camera to the default position.
                        setUpMap()
                    }
                }
            }
        })
    }

    private fun setUpMap() {
        // Enabling the my-location layer requires that location permission has already been
        // granted.
        map?.isMyLocationEnabled = true
        map?.uiSettings?.isRotateGesturesEnabled = false
        map?.uiSettings?.isTiltGesturesEnabled = false
        if (mapDataController.contentDataList.isEmpty()) {
            // 取得に失敗したら
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LATLNG, DEFAULT_ZOOM.toFloat()))
        } else {
            // 取得に成功したらContentDataの配列を使ってMapにマーカーを立てる
            // マーカーをセット
            for (contentData in mapDataController.contentDataList) {
                val latlng = contentData.latLng
                // The marker icon is chosen from the item's status.
                map?.addMarker(MarkerOptions().position(latlng)
                        .icon(MapUtil.getMakerIcon(contentData.status)))
            }

            // ポリライン
            if (mapDataController.mapViewData.isPolyLineFlag) {
                // The line joins the points in list order, so the controller's ordering decides
                // the route drawn.
                val polylineOptions = PolylineOptions()
                        .geodesic(true)
                        .width(20f).color(Color.RED)
                for (contentData in mapDataController.contentDataList) {
                    val latlng = contentData.latLng
                    polylineOptions.add(latlng)
                }
                map?.addPolyline(polylineOptions)
            }

            // イベント名をセット
            val eventText = findViewById<TextView>(R.id.map_title)
            eventText.text = mapDataController.mapViewData.title

            // イベントコメントをセット
            val commentText = findViewById<TextView>(R.id.map_subtitle)
            commentText.text = mapDataController.mapViewData.subTitle
            // Only reached with at least one item, which setCenterPosition relies on.
            setCenterPosition()
        }
    }

    private fun requestContent(path: String) {
        // path is appended as is to the environment's entry URL, so it must supply any separator
        // itself.
        val url = AppSession.getInstance().environment.appEntry.toString() + path

        Logger.debug("[TEST] Request URL " + url)
        // The listener only hands the body to the controller; any redraw has to come back through
        // the controller's listener callbacks.
        val respListener = Response.Listener<String> { response ->
            mapDataController.setUpData(response)
            Logger.debug("[TEST] response " + response)
        }
        val getRequest = object : StringRequest(Request.Method.GET, url, respListener,
                ErrorListener) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // リクエスト毎に認証ヘッダーを作り直す
                return RequestHeaders.buildHeaders()
            }
        }
        // ネットワークキューに投げる
        NetworkQueue.add(getRequest, MapDataController.REQUEST_TAG)

    }

    private fun setCenterPosition() {
        // One point gives zero-size bounds, so a fixed zoom is used instead: a jump to 18 and then
        // an animation to 17 gives a short zoom-out.
        if (mapDataController.contentDataList.size == 1) {

            // データが１つだけの時
            // cameraを移動
            var update = CameraUpdateFactory.newLatLngZoom(mapDataController.contentDataList[0].latLng,
                    DEFAULT_STATION_ZOOM.toFloat())
            map?.moveCamera(update)
            // 引いていく
            update = CameraUpdateFactory
                    .newLatLngZoom(mapDataController.contentDataList[0].latLng,
                            (DEFAULT_STATION_ZOOM - 1).toFloat())
            map?.animateCamera(update)

        } else {
            // データが複数の時
            var update: CameraUpdate
            // 緯度経度の配列から中心位置と範囲Zoom率を計算
            // sw南西 ne北東
            val boundsBuilder = LatLngBounds.Builder()
            // Here the list has at least two items, because the empty case never reaches this
            // method, so build() has points and does not throw.
            for (contentData in mapDataController.contentDataList) {
                boundsBuilder.include(contentData.latLng)

            }
            val bounds = boundsBuilder.build()
            // この時点ではcameraの移動だけ
            update = CameraUpdateFactory.newLatLngBounds(bounds, 0)
            // Jumping first to a tight fit with no padding makes the following animation a short
            // move out to a 100-pixel margin.
            map?.moveCamera(update)
            // 余白100で範囲全体が収まるようにcameraをアニメーション移動
            update = CameraUpdateFactory.newLatLngBounds(bounds, 100)
            map?.animateCamera(update)
        }
    }

    /**
     * Forwards the base class hook to the drawing routine.
     */
    override fun doSetupMap() {
        setUpMap()
    }

    /**
     * A singleton with no reference to the activity, so it can reach the screen only through
     * EventBus; if no subscriber is registered, the event is not delivered.
     */
    private object ErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // アラートダイアログを表示
            EventBus.getDefault()
                    .post(AlertDialogEvent(Config.getStrings(ConfigStrings.MAP_FAILED_DOWNLOAD_MESSAGE), null,
                            Config.getStrings(ConfigStrings.DEFAULT_DONE), null,
                            DialogInterface.OnClickListener { _, _ -> }))

            // Logged after posting, so the log line appears whether or not a dialog is shown.
            Logger.debug("[TEST] error response " + error)
        }
    }
}
