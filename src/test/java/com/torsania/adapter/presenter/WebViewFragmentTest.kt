/*
 * Runs the game screen under Robolectric and checks each /native/ request its page can make.
 * openTheGame boots the session through StandIns, builds MainActivity, taps the start layout and
 * keeps the WebViewFragment's DencoWebView. ask then calls that view's client
 * shouldInterceptRequest on a thread of its own, while waitFor runs the main looper on the test
 * thread so the app's work can finish. Tests read the results from shared state: the media players
 * that setUp records, the last evaluated JavaScript, the stub server's state and a PaidStore.
 * openTheGame must run before any helper that touches webView or controller.
 */
package com.torsania.adapter.presenter

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.torsania.ActivityUnderTest
import com.torsania.DencoApplication
import com.torsania.MainActivity
import com.torsania.StandIns
import com.torsania.StandIns.waitFor
import com.torsania.find
import com.torsania.audio.AudioController
import com.torsania.audio.BgmPlayer
import com.torsania.audio.SePlayer
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.di.ServiceLocator
import com.torsania.external.view.DencoWebView
import com.torsania.usecase.cases.ContentUsecase
import com.torsania.usecase.cases.TopUsecase
import com.torsania.usecase.cases.TwitterConnectionUsecase
import io.ktor.http.encodeURLParameter
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.activity.MapsActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

/**
 * The game screen and every /native/ call of its page. The page's requests go to the
 * WebView client of the WebViewFragment that MainActivity shows after the boot, on a thread of
 * their own as the WebView sends them; each test checks the answer and its effect.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest : ActivityUnderTest {
    /**
     * The Robolectric application, used for system services, asset descriptors, the cache
     * directory and the activities it starts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by openTheGame; tearDown checks isInitialized first, so a test that fails before
     * the boot does not throw a second time.
     */
    private lateinit var controller: ActivityController<MainActivity>
    override val activity: MainActivity get() = controller.get()
    private val account get() = ServiceLocator.accountState.account.value
    /**
     * The URL of the game page: requests are built from it and lastLoadedUrl is compared against
     * it to tell that the game page is loaded.
     */
    private val appEntry get() = ServiceLocator.environmentState.current.value.appEntry.toString()
    /**
     * Drops the first node and joins the rest by path, so nodes [x, webview, permission] give
     * "webview/permission"; the dialog tests compare against these strings.
     */
    private val route get() = DencoApplication.currentRouter!!.currentRoute.fullNodes().drop(1).joinToString("/") { it.path }
    /**
     * Copy-on-write, so the waitFor checks can iterate over the players while new ones are created
     * and added.
     */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var webView: DencoWebView
    /**
     * orEmpty turns "nothing evaluated yet" into an empty string, so startsWith and contains can
     * run before any event.
     */
    private val js get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    @Before
    fun setUp() {
        // Records every MediaPlayer the app creates; the music and voice tests find their players
        // here by data source and state.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Gives every data source a 60,000 ms duration and no preparation delay, so any player can
        // prepare and reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Turns an asset file descriptor into "asset at <offset>"; asset() builds the same string,
        // so a player's data source equals the expected track.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
    }

    @After
    fun tearDown() {
        // Clears any PaidStore a test set, so it does not reach the next test; with no store set,
        // a purchase ends in the cancel dialog.
        BillingClient.setStore(null)
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    // ---- the page and its answers

    @Test
    fun thePageGetsTheSignedHeadersAndOnlyNativePathsAreAnswered() {
        openTheGame()
        val loaded = shadowOf(webView).lastAdditionalHttpHeaders
        // Flattens each JSON value to its string content, so the values compare directly with the
        // HTTP headers the page was loaded with.
        val headers = rpc("/native/get_auth_header").mapValues { it.value.jsonPrimitive.content }
        assertEquals(loaded.keys, headers.keys)
        listOf("X-Denco-DeviceId", "X-Denco-Token").forEach { assertEquals(loaded[it], headers[it]) }
        assertEquals(account.uuidHash, headers["X-Denco-Token"])
        // A /native/ path the app does not know still answers result_ok.
        assertEquals("result_ok", message("/native/no_such_call"))
        // A path outside /native/ gets a null response, so the WebView loads it itself.
        assertNull(ask("/index.html").get())
    }

    @Test
    fun musicPlaysByItsFileNameAndStops() {
        openTheGame()
        soundOn()
        assertEquals("result_ok", message("/native/sound/bgm/play?name_en=odekake"))
        val odekake = asset(BgmPlayer.Track.Odekake.getAssetPath())
        waitFor { players.any { it.dataSource == odekake && it.state == State.STARTED } }
        assertEquals("result_ok", message("/native/sound/bgm/stop"))
        // Every odekake player, earlier ones included, must end after the stop.
        waitFor { players.filter { it.dataSource == odekake }.all { it.state == State.END } }
        // plays close together leave one player, which the stop ends
        val tracks = setOf(odekake, asset(BgmPlayer.Track.Utatane.getAssetPath()))
        // A snapshot, so the check below counts only players created by the six plays that follow.
        val before = players.toList()
        val played = { players.filter { it.dataSource in tracks && it !in before } }
        repeat(3) { listOf(BgmPlayer.Track.Odekake, BgmPlayer.Track.Utatane).forEach { AudioController.playBgm(it) } }
        // Six plays in quick succession must leave only one player that has not ended, and that
        // one is playing.
        waitFor { played().size >= 6 && played().count { it.state != State.END } == 1 && played().any { it.state == State.STARTED } }
        assertEquals("result_ok", message("/native/sound/bgm/stop"))
        waitFor { played().all { it.state == State.END } }
    }

    @Test
    fun soundEffectsPlayByTheirFileNameAndStop() {
        openTheGame()
        soundOn()
        // Reads the private soundPool of the SE player by reflection, then its shadow's record of
        // played sounds.
        val pool = shadowOf(getField<android.media.SoundPool>(AudioController.sePlayer, "soundPool"))
        val played = getField<List<ShadowSoundPool.Playback>>(pool, "playedSounds")
        val before = played.size
        assertEquals("result_ok", message("/native/sound/se/play?name_en=pipon"))
        waitFor { played.size == before + 1 }
        val loaded = getField<Map<SePlayer.SoundEffect, Int>>(AudioController.sePlayer, "loadedSounds")
        // The played stream must use the sound id that was loaded for Pipon.
        assertEquals(loaded[SePlayer.SoundEffect.Pipon], played.last().soundId)
        // An unknown sound name is still answered result_ok; the size check below shows it played
        // nothing.
        assertEquals("result_ok", message("/native/sound/se/play?name_en=no_such_sound"))
        // stopping pauses the pool's streams, which Robolectric's SoundPool does not record
        assertEquals("result_ok", message("/native/sound/se/stop"))
        assertEquals(before + 1, played.size)
    }

    @Test
    fun voicesAreDownloadedPlayedStoppedAndRemoved() {
        openTheGame()
        soundOn()
        val voices = File(app.cacheDir, "Voices")
        assertEquals("result_ok", message("/native/sound/cv/download?category=main&target=1&chapter=2"))
        // The download answers synchronously, so by the time the message returns, the success
        // event has already been sent to the page.
        assertEquals("""javascript:emit("download", {"isSuccess":true})""", js)
        // Files are named from the category, target and chapter plus a counter: main, 1, 2 give
        // voice_main_1_2_1.ogg and voice_main_1_2_2.ogg.
        assertEquals(setOf("voice_main_1_2_1.ogg", "voice_main_1_2_2.ogg"), voices.list()!!.toSet())
        val before = players.size
        assertEquals("result_ok", message("/native/sound/cv/play?name_en=voice_main_1_2_2"))
        waitFor { players.size > before && players.last().state == State.STARTED }
        val voice = players.last()
        assertEquals("result_ok", message("/native/sound/cv/stop"))
        waitFor { voice.state == State.END }
        assertEquals("result_ok", message("/native/sound/cv/remove"))
        // Remove deletes the whole Voices directory, not only the files in it.
        waitFor { !voices.exists() }
    }

    @Test
    fun theSoundCacheAndSnsDialogsOpenOnTheirRoutes() {
        openTheGame()
        // Each entry gives the request path, the dialog's fragment tag (also the last route node)
        // and the id of its close button.
        val dialogs = listOf(
            Triple("/native/sound/config/open", "soundConfig", R.id.sound_config_btn_close),
            Triple("/native/cache/dialog/open", "cacheClear", R.id.cache_clear_btn_close),
            Triple("/native/sns/config/open", "snsConnection", R.id.sns_connection_btn_close),
        )
        for ((path, name, close) in dialogs) {
            assertEquals("result_ok", message(path))
            // The dialog and the route must both change, before the dialog is opened and after it
            // is closed.
            waitFor { shown(name) && route == "webview/$name" }
            dialog(name).tap(close)
            waitFor { !shown(name) && route == "webview" }
        }
    }

    @Test
    fun aTweetIsPostedAndADuplicateIsRefused() {
        openTheGame()
        // A post without a message parameter is refused before any Twitter call is made.
        assertEquals("missing_message", message("/native/post_tweet"))
        // A unique name keeps this user apart from users that other tests left in the stub
        // server's state.
        val user = "poster-${System.nanoTime()}"
        connectTwitter(user)
        val tweet = "/native/post_tweet?message=" + "Hello from the station".encodeURLParameter()
        assertEquals("result_ok", message(tweet))
        // The stub server keeps the last status each user posted, which proves the tweet reached
        // it.
        assertEquals("Hello from the station", StandIns.state.twitterUsers[user]?.lastStatus)
        waitFor { text("completeTweetDialog") == app.getString(R.string.tweet_dialog_message_success) }
        dialog("completeTweetDialog").tap(R.id.common_dialog_negative_btn)
        // The same text a second time is refused by the server as a duplicate, and the error
        // dialog shows that.
        assertEquals("result_ok", message(tweet))
        waitFor { text("errorTweetDialog") == app.getString(R.string.tweet_dialog_message_post_duplicate) }
    }

    @Test
    fun anUnpaidPurchaseEndsWithTheCancelDialogAndNoPaymentEvent() {
        openTheGame()
        // callback_url is URL-encoded; decoded it is /shop/done, which is what the payment event
        // carries.
        assertEquals("result_ok", message("/native/purchase?product_id=coin_100&callback_url=%2Fshop%2Fdone"))
        waitFor { text("userCanceledPurchaseErrorDialog") == app.getString(R.string.purchase_dialog_message_user_canceled) }
        assertFalse(js.contains("payment"))
        // The stub server must hold no purchase for this account.
        assertTrue(StandIns.state.purchases.values.none { it.first == account.rid })
    }

    @Test
    fun aPaidPurchaseIsCheckedByTheServerConsumedAndSentAsThePaymentEvent() {
        // Set before the boot, so the app's billing uses this store from its first call.
        val store = PaidStore().also(BillingClient::setStore)
        openTheGame()
        // Clears the log, so the Adjust check below sees only this purchase.
        ShadowLog.clear()
        assertEquals("result_ok", message("/native/purchase?product_id=coin_100&callback_url=%2Fshop%2Fdone"))
        waitFor { text("completePurchaseDialog") == app.getString(R.string.purchase_dialog_message_success) }
        assertEquals("""javascript:emit('payment', {"callback_url":"/shop/done"})""", js)
        // Exactly one token consumed; the server must have recorded it against this account.
        val token = store.consumed.single()
        assertEquals(account.rid, StandIns.state.purchases[token]?.first)
        assertTrue(ShadowLog.getLogsForTag("Adjust").any { it.msg.endsWith("revenue 120.0 JPY") })
    }

    @Test
    fun ownedPurchasesAreConsumedWhenTheViewIsCreatedAndOnRestore() {
        val store = PaidStore().also(BillingClient::setStore)
        // Owned before the game opens, so it is consumed when the view is created.
        val first = store.own("coin_100")
        openTheGame()
        waitFor { store.consumed == listOf(first) }
        assertEquals(account.rid, StandIns.state.purchases[first]?.first)
        // one the server has already granted is consumed as well
        val second = store.own("coin_500")
        // Grants the second purchase on the server before the restore; owned.single() is that
        // purchase, since the first one was already consumed.
        runBlocking { ContentUsecase().fetchContent(store.owned.single().originalJson) }
        // Moves off the game page, so reloading appEntry after the restore can be seen.
        webView.loadUrl("about:blank")
        assertEquals("result_ok", message("/native/purchase/restore"))
        waitFor { shown("purchaseRestoreDialog") }
        dialog("purchaseRestoreDialog").tap(R.id.common_dialog_positive_btn)
        waitFor { store.consumed == listOf(first, second) && shadowOf(webView).lastLoadedUrl == appEntry }
    }

    @Test
    fun theMapOpensWithTheProfilePath() {
        openTheGame()
        // The path has a space, so it is encoded; the map activity must receive it decoded.
        assertEquals("result_ok", message("/native/map/open?path=" + "maps/yamanote line".encodeURLParameter()))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val map = shadowOf(app).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, map.component?.className)
        assertEquals("maps/yamanote line", map.getStringExtra("profilePath"))
        // The game screen comes back under the map.
        waitFor { route == "webview" && activity.supportFragmentManager.fragments.any { it is WebViewFragment } }
    }

    @Test
    fun reproCallsAreAcceptedTheTutorialEndIsTrackedAndExitFinishes() {
        openTheGame()
        // All three repro calls are accepted with the same query.
        listOf("track", "track_with_property", "profile").forEach {
            assertEquals("result_ok", message("/native/repro/$it?event=start"))
        }
        ShadowLog.clear()
        assertEquals("result_ok", message("/native/finish_tutorial"))
        // Finishing the tutorial logs an event under the Adjust tag.
        assertTrue(ShadowLog.getLogsForTag("Adjust").any { it.msg == "event YOUR_TUTORIAL_EVENT_TOKEN" })
        assertFalse(activity.isFinishing)
        // exit answers exit_app and finishes the activity.
        assertEquals("exit_app", message("/native/exit"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePageAsksForVisibilityAReloadAndTheBrowser() {
        openTheGame()
        // visible_fg comes back as the string "true", not as a JSON boolean.
        assertEquals("true", rpc("/native/web_view/visible").getValue("visible_fg").jsonPrimitive.content)
        webView.loadUrl("about:blank")
        // path=%2F is "/", and the app loads appEntry for it.
        assertEquals("result_ok", message("/native/load_url_path?path=%2F"))
        waitFor { shadowOf(webView).lastLoadedUrl == appEntry }
        assertEquals("result_ok", message("/native/open/external_browser?url=" + "https://example.com/news".encodeURLParameter()))
        waitFor { shadowOf(app).peekNextStartedActivity()?.dataString == "https://example.com/news" }
    }

    // ---- check-in

    @Test
    fun checkInSendsTheFirstFixWithinTheAskedAccuracyAsTheLocationEvent() {
        openTheGame()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The last known fix has 50 m accuracy, coarser than the 20 m asked for below, so the
        // answer is result_wait, not this fix.
        gps.simulateLocation(fix(35.60, 139.60, 50f)) // the last known fix, too coarse
        assertEquals("result_wait", message("/native/checkin?acc=20&sec=60&timeout=5"))
        waitFor {
            // Sends the good fix again on each pass until the location event appears, since a fix
            // sent before the update request starts would be missed.
            gps.simulateLocation(fix(35.681, 139.767, 10f))
            js.startsWith("javascript:emit('location',")
        }
        // Strips the JavaScript around the event, leaving only its JSON object.
        val event = Json.parseToJsonElement(js.removePrefix("javascript:emit('location',").removeSuffix(")")).jsonObject
        assertEquals(35.681, event["lat"]!!.jsonPrimitive.double, 0.0)
        assertEquals(139.767, event["lng"]!!.jsonPrimitive.double, 0.0)
        assertEquals(10.0, event["acc"]!!.jsonPrimitive.double, 0.0)
        assertEquals("false", event["mocked"]!!.jsonPrimitive.content)
    }

    @Test
    fun checkInWithoutPermissionOpensThePermissionDialogAndWithoutGpsTheLocationSettings() {
        openTheGame()
        // Not answered yet: the answer waits for the permission result given below.
        val denied = ask("/native/checkin")
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Denies every requested permission, as the user would in the system dialog.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertEquals("result_not_permission", answer(denied)["message"]!!.jsonPrimitive.content)
        waitFor { shown("permission") && route == "webview/permission" }
        dialog("permission").tap(R.id.permission_dialog_btn_ok)
        waitFor { !shown("permission") && route == "webview" }

        // With the permission granted but GPS off, the answer is still result_not_permission, and
        // the location settings are opened for a result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("result_not_permission", message("/native/checkin"))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(1050, settings.requestCode)
    }

    // ---- the page's load, errors and events

    @Test
    fun aFailedPageLoadShowsTheErrorPageAndTheCommunicationErrorDialog() {
        openTheGame()
        val client = shadowOf(webView).webViewClient
        // A failed sub-resource (not main frame) leaves the page loaded and shows no dialog.
        client.onReceivedError(webView, request("$appEntry/style.css", mainFrame = false), error())
        waitFor { !shown("ErrorDialog") }
        assertEquals(appEntry, shadowOf(webView).lastLoadedUrl)
        // A failed main frame loads the error page and shows the communication error dialog.
        client.onReceivedError(webView, request(appEntry, mainFrame = true), error())
        waitFor { shown("ErrorDialog") && shadowOf(webView).lastLoadedUrl == ERROR_PAGE }
    }

    @Test
    fun offlineTheReloadShowsTheErrorPageAndTheCommunicationErrorDialog() {
        openTheGame()
        // With no active network, the reload that the flag asks for fails.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        StandIns.system.updateIsReloadWebView(true)
        waitFor { shown("ErrorDialog") && shadowOf(webView).lastLoadedUrl == ERROR_PAGE }
    }

    @Test
    fun resumingSendsTheResumeEventWithThePauseTime() {
        openTheGame()
        controller.pause()
        // Over a second between pause and resume, so the two stamps differ.
        Thread.sleep(1100)
        controller.resume()
        val prefix = "javascript:emit('resume', "
        assertTrue(js, js.startsWith(prefix))
        val times = Json.parseToJsonElement(js.removePrefix(prefix).removeSuffix(")")).jsonObject
        // Both stamps are compared as the strings that the event carries.
        val (paused, resumed) = listOf("paused_at", "resumed_at").map { times[it]!!.jsonPrimitive.content }
        assertTrue("$paused < $resumed", paused < resumed)
    }

    // ---- helpers

    /** Boots MainActivity with a registered account and continues from the title screen to the game page. */
    private fun openTheGame() {
        StandIns.boot()
        // Registers the account; rid is empty until the server has answered.
        TopUsecase().startGame()
        waitFor { account.rid.isNotEmpty() }
        TopUsecase().begin(account)
        waitFor { runBlocking { TopUsecase().loadDynamicTopImagePath() } != null }
        // Clears the flags that affect the first screen (loading shown, reload pending, deep
        // link), so MainActivity starts from the plain start screen.
        with(StandIns.system) { setEnabled(false); setLoadingVisible(false); updateIsReloadWebView(false); updateWebDeeplink("") }
        // setup() creates, starts and resumes the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { activity.findViewById<View>(R.id.start_fragment_layout) != null }
        activity.findViewById<View>(R.id.start_fragment_layout)!!.performClick()
        waitFor { find<WebViewFragment>()?.isVisible == true }
        // The WebView is looked up only after the fragment is visible, so its view exists.
        webView = find<WebViewFragment>()!!.requireView().findViewById(R.id.webview_chrome)!!
        waitFor { shadowOf(webView).lastLoadedUrl == appEntry }
    }

    /** The boot has loaded the sound settings (the defaults, none being saved): sound on. */
    private fun soundOn() =
        waitFor { !AudioController.mute && AudioController.bgmVolume > 0f && AudioController.voiceVolume > 0f }

    /** The page requests [path] on the game host: the WebView asks its client on a thread of its own. */
    private fun ask(path: String): FutureTask<WebResourceResponse?> {
        // Reads the client at call time, so requests go to the client the fragment set on the
        // WebView.
        val client = shadowOf(webView).webViewClient
        val url = appEntry.trimEnd('/') + path
        // Runs the client off the test thread, as the WebView does, because the answer may wait on
        // main-thread work that only waitFor can drive.
        return FutureTask { client.shouldInterceptRequest(webView, request(url)) }.also { Thread(it).start() }
    }

    /** The answer's contents, once the client has answered (the main looper runs meanwhile). */
    private fun answer(asked: FutureTask<WebResourceResponse?>): JsonObject {
        waitFor { asked.isDone }
        // Every /native/ path gets a response, so a null here means the request was not handled.
        val response = asked.get()!!
        assertEquals("application/json", response.mimeType)
        // The body is {"contents": {...}}; only the inner object is returned.
        return Json.parseToJsonElement(response.data.reader().readText()).jsonObject.getValue("contents").jsonObject
    }

    private fun rpc(path: String) = answer(ask(path))

    private fun message(path: String) = rpc(path).getValue("message").jsonPrimitive.content

    /**
     * A GET with no headers; mainFrame defaults to false, as for a sub-resource.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Stamped with the current time, so the fix counts as fresh.
     */
    private fun fix(lat: Double, lng: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        time = System.currentTimeMillis()
    }

    /**
     * Builds the same string as the transform in setUp, from the asset's start offset.
     */
    private fun asset(path: String) = DataSource.toDataSource("asset at " + app.assets.openFd(path).startOffset)

    /** Links a new Twitter user to the account, as the SNS dialog's sign-in does. */
    private fun connectTwitter(user: String) = runBlocking {
        val useCase = TwitterConnectionUsecase().apply { setConsumerKeyPair(TwitterConsumerKeyPairEntity("consumer-key", "consumer-secret")) }
        // screen_name tells the stub sign-in which user to authorize.
        val authorize = URL(useCase.requestAuthorizationUrl("exampleapp://callback.example/twitterResult") + "&screen_name=$user")
        // Redirects are not followed, so the Location header, which carries oauth_verifier, can be
        // read.
        val signIn = (authorize.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val verifier = Uri.parse(signIn.getHeaderField("Location")).getQueryParameter("oauth_verifier")!!
        // Trades the verifier for the link and commits it for the signed-in account.
        TwitterConnectionUsecase().startConnectionForExistingUser(verifier) { commitConnectionForExistingUser() }
    }

    /**
     * The body text of a common dialog, found by the dialog's tag.
     */
    private fun text(tag: String) = dialog(tag).findViewById<TextView>(R.id.common_dialog_body)!!.text.toString()

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id)!!.performClick()
        // Runs the main looper briefly, so the click's dismissal or route change can take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Play's store in test code only: it pays for every purchase and keeps it until it is consumed. */
    private class PaidStore : BillingClient.Store {
        val owned = CopyOnWriteArrayList<Purchase>()
        /**
         * Tokens in the order they were consumed, which the restore test compares against.
         */
        val consumed = CopyOnWriteArrayList<String>()

        fun own(sku: String): String {
            // nanoTime makes each token unique, even when the same sku is bought twice.
            val token = "token-$sku-${System.nanoTime()}"
            // purchaseState 0 with an empty signature; the JSON carries the product and the token.
            owned += Purchase(
                """{"packageName":"jp.dorravel.loc.torsania","productId":"$sku","purchaseToken":"$token","purchaseState":0}""", "",
            )
            return token
        }

        override fun buy(skuDetails: SkuDetails): List<Purchase> {
            own(skuDetails.sku)
            return listOf(owned.last())
        }

        /**
         * Returns the same purchases whatever sku type is asked for.
         */
        override fun owned(skuType: String): List<Purchase> = owned.toList()

        override fun consume(purchaseToken: String): Int {
            // An unknown or already consumed token gives ITEM_NOT_OWNED and is not added to
            // consumed again.
            if (!owned.removeIf { it.purchaseToken == purchaseToken }) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED
            consumed += purchaseToken
            return BillingClient.BillingResponseCode.OK
        }
    }

    private companion object {
        /**
         * The local asset page that the app loads after a main-frame error.
         */
        const val ERROR_PAGE = "file:///android_asset/html/error.html"
    }
}
