package jp.dorravel.loc.torsania.app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.torsania.StandIns
import com.torsania.StandIns.waitFor
import com.torsania.headers.AppSession
import com.torsania.usecase.cases.TopUsecase
import java.util.concurrent.CountDownLatch
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers.getField

/**
 * The map screen that the program's map route starts (MapsActivity): it loads the profile path
 * that the route hands over from the game server, with the signed headers, and draws it; a load
 * error shows its dialog; the close button ends the screen.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MapsActivity>
    private val activity get() = controller.get()
    private val map: GoogleMap
        get() = getField(activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment, "map")

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun open(path: String) {
        // the map is opened from the game, that is with a registered account
        StandIns.boot()
        TopUsecase().startGame()
        waitFor { AppSession.getInstance().account.uuidHash.isNotEmpty() }
        val intent = Intent(app, MapsActivity::class.java).putExtra("profilePath", path)
        controller = Robolectric.buildActivity(MapsActivity::class.java, intent).setup()
    }

    @Test
    fun theMapShowsTheProfilesStationsTitleAndCamera() {
        open("/api/maps/yamanote")
        waitFor { map.markers.size == 3 }
        assertTrue(map.isMyLocationEnabled)
        assertEquals("yamanote", activity.findViewById<TextView>(R.id.map_title).text.toString())
        val rid = AppSession.getInstance().account.rid
        assertEquals("for user $rid", activity.findViewById<TextView>(R.id.map_subtitle).text.toString())
        // several stations: the camera is fitted to their bounds, then animated with a margin
        assertEquals(2, map.cameraUpdates.size)
        // the stand-in server draws the line for profiles whose name hashes even
        assertEquals(if (("yamanote".hashCode() and 0xffff) % 2 == 0) 1 else 0, map.polylines.size)
    }

    @Test
    fun aMapThatFailsToLoadShowsItsErrorDialog() {
        open("/api/no_such_map_path/")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.map_failed_download_message), shadowOf(dialog).message.toString())
        assertEquals(0, map.markers.size)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aLoadCancelledByLeavingTheScreenIsAskedAgainOnReturn() {
        // A slow network: the queue's four threads are busy, so the map's request still waits when
        // the screen stops.
        val busy = CountDownLatch(1)
        repeat(4) {
            NetworkQueue.add(object : StringRequest(Request.Method.GET, "http://127.0.0.1:1/$it", {}, {}) {
                override fun getHeaders(): Map<String, String> = emptyMap<String, String>().also { busy.await() }
            })
        }
        try {
            open("/api/maps/yamanote")
            controller.pause().stop()
        } finally {
            busy.countDown()
        }
        controller.start().resume()
        waitFor { map.markers.size == 3 }
    }

    @Test
    fun aMapOpenedWithoutAProfileShowsTheDefaultPosition() {
        StandIns.boot()
        controller = Robolectric.buildActivity(MapsActivity::class.java, Intent(app, MapsActivity::class.java)).setup()
        waitFor { map.cameraUpdates.size == 1 }
        assertEquals(0, map.markers.size)
    }

    @Test
    fun theCloseButtonEndsTheMapScreen() {
        open("/api/maps/yamanote")
        assertFalse(activity.isFinishing)
        activity.findViewById<android.view.View>(R.id.map_close).performClick()
        assertTrue(activity.isFinishing)
    }
}
