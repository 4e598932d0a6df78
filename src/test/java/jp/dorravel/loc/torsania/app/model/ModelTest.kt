/*
 * Runs the older model classes against the program's network queue and the server state held in
 * StandIns.state, checking what each job gives back. setUp boots a fresh device, clears the cached
 * AuthInfo, KeyInfo, AppInfoManager and SocialManager instances, gives the package a signing
 * certificate, reloads AppConfig and Config, and registers an EventBus subscriber that collects
 * events into a shared list; tearDown unregisters it. Requests go through answer or send, which
 * wait until a Volley listener fires. The tests cover map data, device authorization and signed
 * headers, the GPS check-in tracker and its reports, Twitter linking and take-over, and the
 * start-up maintenance and version checks.
 */
package jp.dorravel.loc.torsania.app.model

import android.Manifest
import android.content.Intent
import android.content.pm.Signature
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.torsania.StandIns
import com.torsania.StandIns.eventually
import com.torsania.di.ServiceLocator
import com.torsania.headers.RequestHeaders
import com.torsania.security.DeviceFingerprint
import com.torsania.usecase.cases.TopUsecase
import de.greenrobot.event.EventBus
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase
import jp.dorravel.loc.torsania.app.event.StartActivityEvent
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AppInfoManager
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider
import jp.dorravel.loc.torsania.app.info.KeyInfo
import jp.dorravel.loc.torsania.app.model.api.ApiLoadListener
import jp.dorravel.loc.torsania.app.model.api.ApiLoader
import jp.dorravel.loc.torsania.app.model.auth.Authorizer
import jp.dorravel.loc.torsania.app.model.check.ForceUpdateCheck
import jp.dorravel.loc.torsania.app.model.check.MaintenanceChecker
import jp.dorravel.loc.torsania.app.model.gps.DencoGPSTextMaker
import jp.dorravel.loc.torsania.app.model.gps.DencoGPSTracker
import jp.dorravel.loc.torsania.app.model.gps.DencoGPSTrackerListener
import jp.dorravel.loc.torsania.app.model.map.controller.MapDataController
import jp.dorravel.loc.torsania.app.model.map.controller.MapDataControllerListener
import jp.dorravel.loc.torsania.app.model.map.util.MapUtil
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.model.rootdetector.RootDetectorModel
import jp.dorravel.loc.torsania.app.model.social.SocialManager
import jp.dorravel.loc.torsania.app.model.social.UserDataLink
import jp.dorravel.loc.torsania.app.util.Digest
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The older model classes: the jobs the program reaches through them, and the rules they keep. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks AppConfig after setUp has initialised it; a field initialiser
     * would run before setUp. The !! makes a missing INDEX_URL fail the test at once.
     */
    private val indexUrl get() = AppConfig.getString("INDEX_URL")!!
    /**
     * Copy-on-write because EventBus may deliver on another thread while the test thread is
     * polling the list with eventually.
     */
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * EventBus finds the handlers by method name: onEvent runs on the posting thread,
     * onEventMainThread on the main thread. Only the event case, the dialog event itself and the
     * intent are stored, so tests compare against JsObjectEventCase values and look for Intent
     * entries.
     */
    private val subscriber = object {
        fun onEvent(event: JsObjectEvent) = events.add(event.eventCase)
        fun onEvent(event: AlertDialogEvent) = events.add(event)
        fun onEvent(event: StartActivityEvent) = events.add(event.intent)
        // A check-in event is not stored; its doCheckin is called on the main thread, so a tracker
        // that posts one goes on with its check-in without a screen.
        fun onEventMainThread(event: DencoGPSTracker.CheckinEvent) = event.doCheckin()
    }

    @Before
    fun setUp() {
        // A new device each time: the older classes' cached instances go with the old one.
        StandIns.boot()
        // Cleared so that auth and key data are read again for the newly booted device, not taken
        // from an earlier test's instance.
        AuthInfo.clearInstance()
        KeyInfo.clearInstance()
        AppInfoManager.clear()
        // SocialManager's private static instance field is set to null by reflection, so a later
        // getInstance does not hand back the previous test's manager.
        SocialManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The APK's signing certificate, as a device has it (KeyInfo reads it)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("3082010a0282010100c0ffee"))
        AppConfig.initAppConfig(context)
        Config.initConfigKotlin(context.resources)
        EventBus.getDefault().register(subscriber)
    }

    /**
     * The default EventBus is shared across tests, so a subscriber left registered would go on
     * recording events into an old test's list.
     */
    @After
    fun tearDown() = EventBus.getDefault().unregister(subscriber)

    /** Sends a request on the program's queue and gives the answer's text, or the VolleyError. */
    private fun answer(make: (Response.Listener<String>, Response.ErrorListener) -> Request<String>): Any {
        // The request is tagged "model-test" on the shared queue. Both listeners write the same
        // variable, so result ends up as the body String on success or the VolleyError on failure,
        // and eventually polls until one of them has fired.
        var result: Any? = null
        NetworkQueue.add(make({ result = it }, { result = it }), "model-test")
        eventually { result != null }
        return result!!
    }

    /**
     * An error answer becomes an AssertionError that names the VolleyError, so a failed request
     * shows its cause rather than a failed cast.
     */
    private fun send(make: (Response.Listener<String>, Response.ErrorListener) -> Request<String>): String =
        answer(make).let { it as? String ?: throw AssertionError("request failed: $it") }

    @Test
    fun theMapScreensStationDataAndPinsComeFromTheServer() {
        // startGame registers the account in the background; the test waits for a non-empty rid
        // before sending the signed map request.
        TopUsecase().startGame()
        eventually { ServiceLocator.accountState.account.value.rid.isNotEmpty() }
        val body = send { ok, error ->
            object : StringRequest(Request.Method.GET, "$indexUrl/api/maps/yamanote", ok, error) {
                // The headers come from the newer RequestHeaders.buildHeaders, not from the older
                // builder tested further down.
                override fun getHeaders() = RequestHeaders.buildHeaders()
            }
        }
        val controller = MapDataController(context)
        var setUps = 0
        // The listener must be registered before setUpData, because setUpData calls doSetupMap on
        // the listeners it already has; setUps then counts that single call.
        controller.registerListener(object : MapDataControllerListener {
            override fun doSetupMap() { setUps++ }
        })
        controller.setUpData(body)

        assertEquals(1, setUps)
        assertEquals("yamanote", controller.mapViewData.title)
        // The contents keep the order of the stations in the body, and each carries its status
        // text unchanged.
        assertEquals(listOf("accessed", "unaccessed", "checkin"), controller.contentDataList.map { it.status })
        assertEquals("えき3", controller.contentDataList[2].station.kana)
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_checkin), MapUtil.getMakerIcon("checkin"))
        // A status the app does not know gets the visited pin.
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.img_map_pin_accessed), MapUtil.getMakerIcon("new_kind"))
    }

    @Test
    fun theDeviceIsAuthorizedAndItsIdsAreKeptEncrypted() {
        assertTrue(Authorizer(context).isRequiredAuthorize())
        assertTrue(Authorizer(context).doAuthorize())

        // The server state keeps each device under its fingerprint hash. The rid and token saved
        // on the phone must match that record.
        val device = StandIns.state.devices.getValue(DeviceFingerprint.getDeviceHash())
        assertEquals(device.rid, DeviceIdProvider(context).userRid)
        assertEquals(device.uuidHash, AuthInfo.load(context).token)
        assertFalse(Authorizer(context).isRequiredAuthorize())
        // This is the default shared preferences file. Auth data is stored under keys that start
        // with new_auth_info_, and no stored value contains the token as plain text.
        val saved = context.getSharedPreferences(context.packageName + "_preferences", 0).all
        assertTrue(saved.keys.any { it.startsWith("new_auth_info_") })
        assertFalse(saved.values.joinToString().contains(device.uuidHash))
    }

    @Test
    fun olderRequestsCarryTheSignedAuthHeadersAndTheServerTakesThem() {
        Authorizer(context).doAuthorize()
        // isRooted feeds the X-Denco-GenuineDevice header, so it is set before the builders are
        // created and compared below.
        AppConfig.isRooted = RootDetectorModel.isRooting
        // Two builders made one after the other, so each must carry its own nonce.
        val first = ProjectRequestBuilderFactory(context).create().getHeaders()
        val second = ProjectRequestBuilderFactory(context).create().getHeaders()
        val token = AuthInfo.load(context).token

        for (headers in listOf(first, second)) {
            assertEquals(token, headers["X-Denco-Token"])
            val nonce = headers.getValue("X-Denco-Nonce")
            // Digest.hmac takes the key first: the token is signed with KeyInfo's network key for
            // that nonce, so a new nonce gives a new signature for the same token.
            assertEquals(Digest.hmac(KeyInfo.load(context).getNetworkKey(nonce), token), headers["X-Denco-Signature"])
        }
        assertNotEquals(first["X-Denco-Nonce"], second["X-Denco-Nonce"])
        assertEquals(DeviceFingerprint.getDeviceHash(), first["X-Denco-DeviceId"])
        assertEquals(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID), first["X-Denco-Android-ID"])
        assertEquals(AppConfig.isRooted.toString(), first["X-Denco-GenuineDevice"])

        // With the signed headers, the bonds token API answers with a non-empty contents.token.
        val body = send { ok, error ->
            ProjectRequestBuilderFactory(context).create().setUrlBase("$indexUrl/api/bonds/token").createStringRequest(ok, error)
        }
        assertTrue(JSONObject(body).getJSONObject("contents").getString("token").isNotEmpty())
        // Without the headers the server refuses; without a URL there is no request.
        val refused = answer { ok, error -> VolleyRequestBuilder().setUrlBase("$indexUrl/api/bonds/token").createStringRequest(ok, error) }
        assertEquals(401, (refused as VolleyError).networkResponse.statusCode)
        assertThrows(VolleyRequestBuildException::class.java) { VolleyRequestBuilder().createStringRequest({}, {}) }
    }

    /**
     * Records what the tracker reports: each sendLocation body is parsed as JSON and kept with its
     * type, and Play services alerts are counted. The other callbacks are ignored.
     */
    private class Recorder : DencoGPSTrackerListener {
        val sent = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        var playServicesAlerts = 0
        override fun sendLocation(type: String, param: String) { sent += type to JSONObject(param) }
        override fun resolutionRequired(status: Status) {}
        override fun showMockLocationAlert() {}
        override fun showToast(debugMessage: String, productMessage: String) {}
        override fun showGooglePlayServicesSettingsAlert() { playServicesAlerts++ }
        override fun showGPSSettingsAlert() {}
    }

    /**
     * ageMillis moves the wall-clock time into the past. simulate later resets
     * elapsedRealtimeNanos to now, so only time carries the fix's age.
     */
    private fun fix(lat: Double, accuracy: Float, ageMillis: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = 139.7
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMillis
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Registers the recorder, sets up the location service and connects the client. It then idles
     * the main looper, so work they posted to the main thread runs before the test goes on.
     */
    private fun tracker(recorder: Recorder) = DencoGPSTracker(context).apply {
        registerDencoGPSTrackerListener(recorder)
        initLocationService()
        connectGoogleApiClient()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aCheckInKeepsFixesNearTheFilteredTrackAndPicksTheBestOne() {
        // The permission and an enabled GPS provider are needed for the shadow LocationManager to
        // deliver the simulated fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The clock moves forward before each fix and the fix is stamped with the new elapsed
        // time. Idling afterwards lets the tracker handle the fix before the next one.
        fun simulate(location: Location) {
            // A second apart, as the requests ask for updates once a second
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            manager.simulateLocation(location.apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        // Accuracy 20 m, fixes at most 30 s old, 1 s to wait, 50 m from the filtered position.
        val waited = Recorder()
        val first = tracker(waited)
        first.updateFastLocationRequest(20, 30, 1, 50.0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        simulate(fix(35.68, 5f, ageMillis = 60_000)) // too old: not used
        simulate(fix(35.68, 100f))                   // too coarse: kept for the NG answer
        simulate(fix(35.69, 5f))                     // 1.1 km off the filtered track: dropped
        eventually { waited.sent.isNotEmpty() }
        // single: no fix met all the limits, so the only report is the timeout. It carries the
        // coarse fix (lat 35.68, acc 100), not the old one or the far one.
        val (ngType, ng) = waited.sent.single()
        assertEquals(ng.toString(), "location", ngType)
        assertEquals("timeout", ng.getString("type"))
        assertEquals(100.0, ng.getDouble("acc"), 0.0)
        assertEquals(35.68, ng.getDouble("lat"), 1e-9)
        // The last known GPS fix is cleared so the second tracker cannot answer from a fix the
        // first one left behind.
        first.disconnectGoogleApiClient()
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)

        val answered = Recorder()
        val second = tracker(answered)
        // With five seconds to wait, the good fix arrives before the timeout, so the report is a
        // success instead of an NG report.
        second.updateFastLocationRequest(20, 30, 5, 50.0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        simulate(fix(35.68, 10f))
        val (okType, ok) = answered.sent.single()
        assertEquals("location", okType)
        assertEquals(10.0, ok.getDouble("acc"), 0.0)
        assertEquals("false", ok.getString("mocked"))
        // Only one fix has entered the filter, and the filter takes its first fix as is, so the
        // filtered position equals the fix and the distance is 0.
        assertEquals(0.0, ok.getString("kalman_distance").toDouble(), 1e-6)
        // A fresh current fix within the limits answers the next check-in at once.
        assertTrue(second.checkOldLocation(20, 30))
        assertFalse(second.checkOldLocation(5, 30))
        // No new fix is simulated here, yet a second report arrives while the looper idles, taken
        // from the fix already held.
        second.updateFastLocationRequest(20, 30, 5, 50.0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, answered.sent.size)
        assertEquals("0", answered.sent[1].second.getString("acquired"))
        second.disconnectGoogleApiClient()
    }

    @Test
    fun aCheckInBeforeAnyFixAnswersWithAnErrorAndNotWithAnEmptyLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val recorder = Recorder()
        val tracker = tracker(recorder)
        // seconds 0 takes any current fix, but there is none yet
        tracker.updateFastLocationRequest(20, 0, 1, 50.0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        eventually { recorder.sent.isNotEmpty() }
        assertEquals("error", recorder.sent.single().first)
        tracker.disconnectGoogleApiClient()
    }

    @Test
    fun aCheckInWithoutPlayServicesShowsTheirAlert() {
        val recorder = Recorder()
        // as initLocationService leaves it when Play services are missing: no client, no settings request
        DencoGPSTracker(context).apply { registerDencoGPSTrackerListener(recorder) }.updateFastLocationRequest(20, 30, 1, 50.0)
        assertEquals(1, recorder.playServicesAlerts)
        assertTrue(recorder.sent.isEmpty())
    }

    @Test
    fun checkInReportsSendTheDistanceWithADecimalPointInAnyLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val success = DencoGPSTextMaker.makeSuccessMessage(fix(35.68, 5f), fix(35.681, 5f), "0")
            val ng = DencoGPSTextMaker.makeNgMessage(arrayListOf(fix(35.68, 100f)), fix(35.681, 5f), "timeout", 0)
            for (report in listOf(success, ng)) {
                // The two fixes are 0.001 degrees of latitude apart, about 111 m, so the test
                // expects 111 within 1 m.
                assertEquals(111.0, JSONObject(report).getString("kalman_distance").toDouble(), 1.0)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Signs in at the Twitter stand-in as the browser would, and comes back through the callback. */
    private fun signInToTwitter(screenName: String) {
        // The sign-in starts with a StartActivityEvent whose intent holds the authorization URL;
        // the subscriber stored that intent in events.
        eventually { events.any { it is Intent } }
        val url = (events.first { it is Intent } as Intent).data!!.toString()
        events.clear()
        // Redirects are turned off so that the callback URL can be read from the Location header
        // and handed to SocialManager as a VIEW intent.
        val connection = URL("$url&screen_name=$screenName").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        SocialManager.getInstance().handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))))
    }

    @Test
    fun bondsLinksTheTwitterAccountAndATakeOverFromTwitterBringsItBack() {
        Authorizer(context).doAuthorize()
        val rid = DeviceIdProvider(context).userRid
        // The token count before the backup; the wait below needs the count back at this value, so
        // any bonds token made during the link is gone before the checks.
        val tokens = StandIns.state.bondsTokens.size
        // nanoTime keeps the screen name unique, so this test never finds a Twitter user or link
        // made by another test.
        val screenName = "backup-${System.nanoTime()}"
        SocialManager.getInstance().backup()
        signInToTwitter(screenName)
        eventually { events.any { it is AlertDialogEvent } && StandIns.state.bondsTokens.size == tokens }
        assertEquals(JsObjectEventCase.SHOW_PROGRESS, events.first())
        assertTrue(events.contains(JsObjectEventCase.HIDE_PROGRESS))
        val twitterId = StandIns.state.twitterUsers.getValue(screenName).id.toString()
        // The linked account is looked up by the Twitter user's numeric id, as a string.
        val twitter = StandIns.state.findBondsAccount("twitter", twitterId)!!
        assertEquals(screenName, twitter.meta["platform_nickname"])
        assertEquals(listOf(rid), twitter.links.map { it.userId })
        assertTrue(SocialManager.getInstance().isConnected() && SocialManager.getInstance().hasAccessToken())

        // Another device takes the linked account over.
        StandIns.boot()
        setUpAgain()
        // refresh starts the take-over sign-in on the new device, which has no link of its own
        // yet.
        SocialManager.getInstance().refresh()
        signInToTwitter(screenName)
        eventually { events.contains(JsObjectEventCase.REPLACE_WEBVIEW) }
        // After the take-over, the new device holds the first device's rid, and its token is the
        // uuidHash the server stored for the new fingerprint.
        assertEquals(rid, DeviceIdProvider(context).userRid)
        assertEquals(StandIns.state.devices.getValue(DeviceFingerprint.getDeviceHash()).uuidHash, AuthInfo.load(context).token)
    }

    /**
     * tearDown comes first because EventBus refuses to register the same subscriber twice; events
     * from the first device are dropped so the waits below see only new ones.
     */
    private fun setUpAgain() {
        tearDown()
        setUp()
        events.clear()
    }

    @Test
    fun theStartUpApisCloseTheGameForMaintenanceAndForOldVersions() {
        // Runs ApiLoader over full URLs and returns the isError flag that onEndDownload reports.
        fun load(vararg paths: String): Boolean {
            var result: Boolean? = null
            val loader = ApiLoader()
            loader.setListener(object : ApiLoadListener {
                override fun onEndDownload(isError: Boolean) { result = isError }
            })
            loader.load(paths.map { indexUrl + it }.toTypedArray())
            eventually { result != null }
            return result!!
        }
        val apis = arrayOf("/api/maintenance", "/api/versions/play_store")
        try {
            // With the default server state both APIs load and neither check closes the game.
            assertFalse(load(*apis))
            assertFalse(MaintenanceChecker.isMaintenance())
            assertFalse(ForceUpdateCheck.isRequired())

            // The triple holds start, end and message. The checker's message joins them as "start
            // ~ end", then the message on a new line.
            StandIns.state.maintenance = Triple("4/1 10:00", "4/1 12:00", "Server work")
            StandIns.state.requiredAppVersion = "99.0"
            // Still no error: maintenance and a newer required version are results of a good
            // download, not failures.
            assertFalse(load(*apis))
            assertTrue(MaintenanceChecker.isMaintenance())
            assertEquals("4/1 10:00 ~ 4/1 12:00\nServer work", MaintenanceChecker.getMessage())
            assertTrue(ForceUpdateCheck.isRequired())
            // A start-up API that fails stops the start.
            assertTrue(load("/api/maintenance", "/api/no_such_api"))
        } finally {
            // Restored even when an assertion fails, so the values set above never reach later
            // tests.
            StandIns.state.maintenance = null
            StandIns.state.requiredAppVersion = "1.0.0"
        }
    }
}
