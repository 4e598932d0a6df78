/*
 * Robolectric tests that boot MainActivity with launch and then act as the user would. tap and
 * slide press views, open delivers links as new intents, rpc sends a /native/ request through the
 * game page's web client, and receivePush feeds the messaging service directly. Waits go through
 * waitFor and idleFor, which run the main looper and move its clock, so posted and delayed work
 * gets done. The tests share state held outside the activity (StandIns.state, StandIns.system,
 * ServiceLocator and the shared preferences), which launch partly resets before each boot; launch
 * must come before anything that reads activity or controller. CountedPlayServicesCheck replaces
 * the Play services check in one test to count its calls.
 */
package com.torsania

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.torsania.StandIns.has
import com.torsania.StandIns.waitFor
import com.torsania.adapter.presenter.DeepLinkParser
import com.torsania.adapter.presenter.DeepLinkParser.DeepLinkType
import com.torsania.adapter.presenter.SplashFragment
import com.torsania.adapter.presenter.TopFragment
import com.torsania.adapter.presenter.WebViewFragment
import com.torsania.audio.AudioController
import com.torsania.audio.BgmPlayer
import com.torsania.controller.MediaConfigService
import com.torsania.controller.TopImageController
import com.torsania.data.entity.SoundConfigEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.di.ServiceLocator
import com.torsania.external.view.DencoWebView
import com.torsania.usecase.cases.LoadingUsecase
import com.torsania.usecase.cases.TopUsecase
import com.torsania.usecase.cases.TwitterConnectionUsecase
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.RunState
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The program starts and its screens work. Each job runs through MainActivity as the
 * program starts it (the manifest's DencoApplication, the server stand-ins); the rules follow.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ActivityUnderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by launch; because the property is lateinit, reading activity before a launch
     * throws.
     */
    private lateinit var controller: ActivityController<MainActivity>
    override val activity: MainActivity get() = controller.get()
    /**
     * These getters read again on every use, so they follow the account, environment and route as
     * they change during a test.
     */
    private val account get() = ServiceLocator.accountState.account.value
    private val appEntry get() = ServiceLocator.environmentState.current.value.appEntry.toString()
    /**
     * Throws if no router is current yet.
     */
    private val route get() = DencoApplication.currentRouter!!.currentRoute.path

    // ---- the jobs

    @Test
    fun bootShowsTheSplashThenTheTitleScreenWithItsVersionMusicAndBackground() {
        // Media players play any asset (60 s long); an asset is known by its offset in the package.
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // The list is copy-on-write, so waitFor can walk it while the listener adds players.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Each asset descriptor becomes a data source named after its start offset, so the
        // expected music source can be rebuilt below from the track's asset offset.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
        // The splash check runs inside launch, while booting, because by the time launch returns
        // the splash is gone.
        launch(registered = true) { waitFor { find<SplashFragment>()?.isVisible == true } }

        assertNull(find<SplashFragment>())
        assertEquals("3.2.10", activity.findViewById<TextView>(R.id.top_version).text.toString())
        val background = activity.findViewById<ImageView>(R.id.start_fragment_background).drawable as BitmapDrawable
        // The registered launch downloaded the title images; the background must have been decoded
        // from one of their files.
        val downloaded = runBlocking { TopImageController().readExistsFileProfiles() }!!.map { it.filePath }
        assertTrue(shadowOf(background.bitmap).createdFromPath in downloaded)
        val music = DataSource.toDataSource("asset at " + app.assets.openFd(BgmPlayer.Track.StationMemories.getAssetPath()).startOffset)
        waitFor { players.any { it.dataSource == music } }
        // The track must first be set on some player, and then be playing.
        waitFor { players.any { it.dataSource == music && it.state == ShadowMediaPlayer.State.STARTED } }
    }

    @Test
    fun withoutAnAccountStartOpensTheNewGameDialogWithItsTermsButton() {
        launch()
        openNewGameDialog().tap(R.id.start_new_game_dialog_agreement_btn)
        waitFor { shown("agreementDialog") }
    }

    @Test
    fun aNormalStartRegistersTheAccountAndOpensTheGamePageWithItsToken() {
        launch()
        // Registration takes 1000 ms, so the game page can only load after it; the finally block
        // sets the delay back even when the wait fails.
        StandIns.state.registrationDelay = 1000 // the page must still wait for the account
        try {
            openNewGameDialog().tap(R.id.start_new_game_dialog_normal_start_btn)
            waitFor { gameScreenShown() && shadowOf(webView).lastLoadedUrl == appEntry }
        } finally {
            StandIns.state.registrationDelay = 0
        }
        // getValue fails the test if the server issued no device for the app's deviceId.
        val issued = StandIns.state.devices.getValue(account.deviceId)
        assertEquals(issued.rid, account.rid)
        assertEquals(issued.uuidHash, shadowOf(webView).lastAdditionalHttpHeaders["X-Denco-Token"])
        assertFalse(shown("startNewGameDialog"))
    }

    @Test
    fun aTakeOverFromTwitterOpensTheSignInAndItsCallbackTransfersTheAccount() {
        // Runs before launch. The unregistered launch then gives the app a new ANDROID_ID and
        // empty preferences, so it starts as another device that can take this account over.
        val rid = accountLinkedElsewhere("mover")
        launch()
        openNewGameDialog().tap(R.id.start_new_game_dialog_transfer_start_btn)
        // The transfer button opens the sign-in page in the browser; signIn answers it as the
        // user, and open hands the returned callback link back to the app.
        open(signIn(browserOpened(), "mover"))
        waitFor { gameScreenShown() && account.rid == rid }
    }

    @Test
    fun withAnAccountTheTwitterCallbackAsksToOverwriteThenLinksIt() {
        accountLinkedElsewhere("linker")
        launch(registered = true)
        continueToTheGame()
        // The page asks for the SNS settings through a native path rather than through a view on
        // screen.
        rpc("/native/sns/config/open")
        waitFor { shown("snsConnection") }
        dialog("snsConnection").tap(R.id.sns_connection_dialog_btn_connection)
        open(signIn(browserOpened(), "linker"))
        waitFor { shown("overwriteConnectionDencoAccountDialogDialog") }
        dialog("overwriteConnectionDencoAccountDialogDialog").tap(R.id.common_dialog_positive_btn)
        waitFor { shown("snsConnectionSuccessDialog") }
        dialog("snsConnectionSuccessDialog").tap(R.id.common_dialog_negative_btn)
        val twitter = StandIns.state.twitterUsers.getValue("linker")
        // !! fails when no bonds account exists for the Twitter user's id.
        val links = StandIns.state.findBondsAccount("twitter", twitter.id.toString())!!.links
        assertTrue(links.any { it.platform == "denco:native" && it.userId == account.rid })
        waitFor { gameScreenShown() && !shown("snsConnectionSuccessDialog") }
    }

    @Test
    fun withAnAccountContinueOpensTheGameScreen() {
        launch(registered = true)
        continueToTheGame()
        assertEquals("webview", route)
    }

    @Test
    fun theTermsDialogShowsTheTextFromTheServer() {
        launch()
        tap(activity.findViewById(R.id.btn_agreement))
        // waitFor polls until the body text starts with the server's terms.
        waitFor { dialogText("agreementDialog", R.id.agreement_dialog_body).startsWith("Terms of use") }
        dialog("agreementDialog").tap(R.id.agreement_dialog_btn_close)
        waitFor { !shown("agreementDialog") }
    }

    @Test
    fun theCacheClearDialogOfTheTitleScreenEmptiesTheCacheDirectory() {
        launch(registered = true)
        // A nested file checks that clearing also removes subdirectories, while the cache
        // directory itself remains (asserted below).
        val cached = File(app.cacheDir, "pages/page.html").apply { parentFile!!.mkdirs(); writeText("cached") }
        tap(activity.findViewById(R.id.btn_cache_clear))
        waitFor { shown("cacheClear") }
        dialog("cacheClear").tap(R.id.cache_clear_btn)
        // After clearing, the router returns to the top route.
        waitFor { !shown("cacheClear") && route == "top" }
        assertFalse(cached.exists() || cached.parentFile!!.exists())
        assertTrue(app.cacheDir.isDirectory)
        assertEquals(app.getString(R.string.dialog_clear_cache_cleared_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theEnvironmentDialogOpensFromItsRoute() {
        launch(registered = true)
        open("exampleapp://app.example/top/environment")
        waitFor { shown("environment") }
    }

    @Test
    fun theSoundSettingsChangeAndSaveVolumesAndMute() {
        launch(registered = true)
        continueToTheGame()
        rpc("/native/sound/config/open")
        waitFor { shown("soundConfig") }
        val settings = dialog("soundConfig")
        val on = settings.findViewById<SwitchCompat>(R.id.sound_config_sound_available)
        // Tapping only when the switch is off leaves sound on, whatever the saved setting was.
        if (!on.isChecked) tap(on)
        // Progress 30 on the bar is expected to become a volume of .3f; likewise 40 gives .4f and
        // the voice slider's 50 gives .5f.
        slide(settings, R.id.sound_config_bgm_volume, 30)
        slide(settings, R.id.sound_config_se_volume, 40)
        slide(settings, R.id.sound_config_voice_volume, 50)
        val volumes = ServiceLocator.soundConfigState
        // The voice volume is not checked here; it shows up in the saved entity on the next wait.
        waitFor { volumes.bgmVolume.has { it == .3f } && volumes.seVolume.has { it == .4f } && volumes.mute.has { !it } }
        waitFor { savedSoundSettings() == SoundConfigEntity(.3f, .4f, .5f, false) }
        // Turning sound off sets mute and silences the BGM player, but the three saved volumes
        // stay as they were.
        tap(on)
        waitFor { volumes.mute.has { it } && AudioController.bgmPlayer.volumeSettings.isSilent }
        waitFor { savedSoundSettings() == SoundConfigEntity(.3f, .4f, .5f, true) }
        settings.tap(R.id.sound_config_btn_close)
        waitFor { !shown("soundConfig") && route == "webview" && gameScreenShown() }
    }

    @Test
    fun theBackKeyAsksBeforeFinishing() {
        launch()
        // The first back press only asks; the negative button keeps the activity running, and only
        // the positive one finishes it.
        activity.onBackPressed()
        waitFor { shown("finishDencoDialog") }
        dialog("finishDencoDialog").tap(R.id.common_dialog_negative_btn)
        waitFor { !shown("finishDencoDialog") }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        waitFor { shown("finishDencoDialog") }
        dialog("finishDencoDialog").tap(R.id.common_dialog_positive_btn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCommunicationErrorOffersRetryAndFinish() {
        launch(registered = true)
        continueToTheGame()
        // On the game screen the error dialog offers retry, which is visible here; on the title
        // screen the same dialog hides it.
        webView.loadUrl("file:///android_asset/html/error.html") // as after a failed page load
        StandIns.system.setError(IOException("offline"))
        waitFor { shown("ErrorDialog") }
        val retry = dialog("ErrorDialog").findViewById<View>(R.id.common_dialog_positive_btn)
        assertEquals(View.VISIBLE, retry.visibility)
        tap(retry)
        // Retry closes the dialog and reloads the environment's app entry.
        waitFor { !shown("ErrorDialog") && shadowOf(webView).lastLoadedUrl == appEntry }
        StandIns.system.setError(IOException("offline again"))
        waitFor { shown("ErrorDialog") }
        dialog("ErrorDialog").tap(R.id.common_dialog_negative_btn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theLoadingOverlayShowsAndHides() {
        launch()
        val overlay = activity.findViewById<View>(R.id.loading_fragment)
        // The overlay is hidden at first because launch set the loading flag to false before boot.
        assertEquals(View.GONE, overlay.visibility)
        LoadingUsecase().show()
        waitFor { overlay.visibility == View.VISIBLE }
        LoadingUsecase().hide()
        waitFor { overlay.visibility == View.GONE }
    }

    @Test
    fun anExternalUrlOpensInTheBrowser() {
        launch()
        WebViewUsecase().externalUrl("https://example.com/news", null)
        assertEquals("https://example.com/news", browserOpened())
    }

    @Test
    fun aDeepLinkNeedsAnAccountThenAKnownPathIsRoutedAndAnUnknownOneIsHandedToTheGamePage() {
        launch()
        val title = route
        open("exampleapp://app.example/webview")
        waitFor { shown("dencoAccountInvalidDialog") }
        // Half a second of looper time gives a wrong navigation the chance to happen before
        // checking that none did.
        idleFor(500)
        assertFalse(gameScreenShown())
        assertEquals(title, route)
        // join waits for registration, so the next links are handled with an account.
        runBlocking { TopUsecase().startGame().join() }
        open("exampleapp://open/events/42")
        // A path with no route is stored as the page deep link instead of changing screens.
        waitFor { StandIns.system.webDeeplink.has { it == "/events/42" } }
        assertEquals("/", route)
        assertFalse(gameScreenShown())
        open("exampleapp://app.example/webview")
        // Opening the game screen then loads the app entry with the stored path as its fragment.
        waitFor { gameScreenShown() && shadowOf(webView).lastLoadedUrl == "$appEntry#/events/42" }
    }

    @Test
    fun aPushMessageIsShownAndItsTapOpensTheApp() {
        // There is no launch: the push is handled by the messaging service alone.
        receivePush("title" to "Event", "body" to "It starts today")
        val notification = notifications().single()
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("It starts today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        notification.contentIntent.send()
        // Tapping the notification starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    @Config(shadows = [CountedPlayServicesCheck::class])
    fun playServicesAreCheckedOnCreateAndOnResumeWithoutADialogWhenAvailable() {
        // The counter is static and outlives a test, so it is zeroed first.
        CountedPlayServicesCheck.checks = 0
        launch()
        assertEquals(1, CountedPlayServicesCheck.checks)
        // Pausing and resuming adds exactly one check; since the service is available, no alert is
        // shown.
        controller.pause().resume()
        assertEquals(2, CountedPlayServicesCheck.checks)
        assertNull(shadowOf(app).latestAlertDialog)
    }

    // ---- the rules they rest on

    @Test
    fun theGamePageIsTheEnvironmentsAppEntryLoadedWithTheSignedHeaders() {
        launch(registered = true)
        continueToTheGame()
        waitFor { shadowOf(webView).lastLoadedUrl == appEntry }
        val headers = shadowOf(webView).lastAdditionalHttpHeaders
        // Only the presence of the three headers is checked, not their values.
        assertTrue(listOf("X-Denco-AppVersion", "X-Denco-Token", "X-Denco-Signature").all { it in headers })
    }

    @Test
    fun deepLinksAreOnlyOurSchemeAndHostsWithAPathAndTheTwitterCallbackIsItsOwnKind() {
        val kinds = mapOf(
            "exampleapp://app.example/webview" to DeepLinkType.DeepLink,
            "exampleapp://open/top" to DeepLinkType.DeepLink,
            "exampleapp://callback.example/twitterResult?oauth_verifier=v" to DeepLinkType.TwitterResult,
            "exampleapp://app.example/" to DeepLinkType.Default,
            "exampleapp://elsewhere.example/webview" to DeepLinkType.Default,
            "https://app.example/webview" to DeepLinkType.Default,
        )
        // Each link is the assertion message, so a failure names it.
        kinds.forEach { (link, kind) -> assertEquals(link, kind, DeepLinkParser.parse(Intent(Intent.ACTION_VIEW, Uri.parse(link))).type) }
        // An intent without data is the Default kind.
        assertEquals(DeepLinkType.Default, DeepLinkParser.parse(Intent()).type)
    }

    @Test
    fun whileInTheBackgroundScreensAndDialogsWaitAndReturningReloadsTheSoundSettings() {
        launch(registered = true)
        // Saved before pausing, so resuming must load .2f for BGM and .4f for voice, with mute
        // off.
        runBlocking { MediaConfigService().saveMediaConfig(SoundConfigEntity(.2f, .3f, .4f, false)) }
        controller.pause()
        waitFor { StandIns.system.runningState.has { it == RunState.PAUSING } }
        // While the activity is paused, neither the route change nor the error shows during a
        // second of looper time; after resume both appear.
        DencoApplication.currentRouter!!.push("webview")
        StandIns.system.setError(IOException("offline"))
        idleFor(1000)
        assertFalse(gameScreenShown() || shown("ErrorDialog"))
        controller.resume()
        waitFor { gameScreenShown() && shown("ErrorDialog") }
        waitFor { StandIns.system.runningState.has { it == RunState.RUNNING } && AudioController.bgmVolume == .2f }
        assertEquals(.4f, AudioController.voiceVolume)
        assertFalse(AudioController.mute)
    }

    @Test
    fun anErrorOnTheTitleScreenOffersOnlyFinish() {
        launch()
        StandIns.system.setError(IOException("offline"))
        waitFor { shown("ErrorDialog") }
        assertEquals(View.GONE, dialog("ErrorDialog").findViewById<View>(R.id.common_dialog_positive_btn).visibility)
    }

    @Test
    fun anAppLinkThatNoAppOpensFallsBackToTheBrowserUrl() {
        launch()
        // checkActivities(true) makes starting an intent that no activity resolves fail. The
        // otherapp link therefore cannot open, and the fallback URL, resolved by the added browser
        // entry, is used instead.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/shop")), browser)
        WebViewUsecase().externalUrl("otherapp://shop", "https://example.com/shop")
        assertEquals("https://example.com/shop", browserOpened())
    }

    @Test
    fun aPushNeedsATitleAndABodyAndItsNotificationPartWinsOverItsData() {
        launch()
        // A title without a body posts nothing.
        receivePush("title" to "Only a title")
        assertTrue(notifications().isEmpty())
        // With both data and notification keys set, the gcm.notification ones give the shown
        // title.
        receivePush("title" to "data", "body" to "data", "gcm.notification.title" to "Sale", "gcm.notification.body" to "Today")
        val notification = notifications().single()
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
        // The notification's channel must have been created.
        assertTrue(channels.any { it.id == notification.channelId })
    }

    // ---- helpers

    /**
     * Boots MainActivity to the title screen on a new device: with no account, or with one that is
     * [registered] at the game server (and the title backgrounds already downloaded).
     */
    private fun launch(registered: Boolean = false, whileBooting: () -> Unit = {}) {
        // The value is unused; the access makes sure the StandIns object is initialized before
        // anything else runs.
        StandIns.urls
        // Twitter preferences are cleared on every launch, registered or not.
        app.getSharedPreferences("pref_twitter", Context.MODE_PRIVATE).edit().clear().commit()
        if (registered) {
            StandIns.boot()
            TopUsecase().startGame()
            StandIns.eventually { account.rid.isNotEmpty() }
            TopUsecase().begin(account)
            StandIns.eventually { runBlocking { TopUsecase().loadDynamicTopImagePath() } != null }
        } else {
            // A fresh random ANDROID_ID and empty default preferences make the app look like a new
            // device with no account.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        }
        // A new process: no game screen, loading, reload or deep link yet.
        with(StandIns.system) { setEnabled(false); setLoadingVisible(false); updateIsReloadWebView(false); updateWebDeeplink("") }
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        whileBooting()
        // Boot is done once the top fragment's content has children.
        waitFor { (find<TopFragment>()?.view?.findViewById<ViewGroup>(R.id.top_content)?.childCount ?: 0) > 0 }
    }

    /** Waits, running the main looper and moving its clock on, until the condition holds. */
    private fun idleFor(millis: Long) {
        // The loop runs in steps of 50 ms of looper time, at least one: idleFor(500) makes 10
        // steps, while idleFor(30) rounds down to 0 and becomes 1. The 10 ms sleep in each step
        // gives other threads real time.
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun dialogText(tag: String, id: Int) = dialog(tag).findViewById<TextView>(id).text.toString()

    private fun tap(view: View?) {
        // The assertion gives a readable failure before !! could throw.
        assertNotNull("no such view", view)
        view!!.performClick()
        // Lets the work that the click posted run.
        idleFor(50)
    }

    private fun Dialog.tap(id: Int) = tap(findViewById(id))

    /** Moves a slider as the user does: progress, then the end of the touch. */
    private fun slide(dialog: Dialog, id: Int, percent: Int) {
        val bar = dialog.findViewById<SeekBar>(id)
        bar.progress = percent
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idleFor(50)
    }

    private fun savedSoundSettings() = runBlocking { MediaConfigService().fetchMediaConfig() }

    private fun openNewGameDialog(): Dialog {
        tap(activity.findViewById(R.id.new_game_view_tap))
        waitFor { shown("startNewGameDialog") }
        return dialog("startNewGameDialog")
    }

    private fun continueToTheGame() {
        tap(activity.findViewById(R.id.start_fragment_layout))
        waitFor { gameScreenShown() }
    }

    private fun gameScreenShown() = find<WebViewFragment>()?.isVisible == true

    /**
     * Throws if the game fragment or its view does not exist yet.
     */
    private val webView get() = find<WebViewFragment>()!!.requireView().findViewById<DencoWebView>(R.id.webview_chrome)

    /** The game page asks for a native feature, as it does by requesting a /native/ path. */
    private fun rpc(path: String) {
        val client = shadowOf(webView).webViewClient
        assertNotNull("the game page has no RPC client", client)
        // trimEnd keeps a single slash between the entry and the path. The returned response is
        // dropped; only what the call does matters.
        client.shouldInterceptRequest(webView, appEntry.trimEnd('/') + path)
        idleFor(50)
    }

    /** The link an app hands to MainActivity (singleTask, so it arrives through onNewIntent). */
    private fun open(link: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleFor(50)
    }

    /** Waits for the browser to be asked to open a page and gives its URL. */
    private fun browserOpened(): String {
        // peek leaves the intent in place; nextStartedActivity then takes it, so the following
        // call sees the next start.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return shadowOf(app).nextStartedActivity.dataString!!
    }

    /** The browser signs in at the Twitter stand-in as [user]; gives the callback link it is sent to. */
    private fun signIn(authorizeUrl: String, user: String): String {
        assertTrue(authorizeUrl.startsWith("${StandIns.urls.twitter}/oauth/authorize"))
        // The authorize URL must already carry a query, since the user is appended with &.
        val connection = URL("$authorizeUrl&screen_name=$user").openConnection() as HttpURLConnection
        // Not following the redirect keeps the Location header, which is the callback link.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location")
    }

    /** Another device's account, linked to the Twitter user [user]; gives its rid. */
    private fun accountLinkedElsewhere(user: String): String {
        StandIns.boot()
        TopUsecase().startGame()
        StandIns.eventually { account.rid.isNotEmpty() }
        // The consumer key pair is set on this instance before it builds the authorization URL.
        val useCase = TwitterConnectionUsecase().apply { setConsumerKeyPair(TwitterConsumerKeyPairEntity("key", "secret")) }
        val callback = signIn(useCase.requestAuthorizationUrl("exampleapp://callback.example/twitterResult"), user)
        // !! fails when the callback carries no verifier.
        val verifier = Uri.parse(callback).getQueryParameter("oauth_verifier")!!
        runBlocking { TwitterConnectionUsecase().startConnectionForExistingUser(verifier) { commitConnectionForExistingUser() } }
        return account.rid
    }

    private fun receivePush(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        // create, then startCommand with flags 0 and start id 1, hands the intent to the service.
        Robolectric.buildService(DencoFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
}

/** Counts the Play services checks and lets the stand-in answer them. */
@Implements(GoogleApiAvailability::class)
class CountedPlayServicesCheck {
    /**
     * Robolectric puts the GoogleApiAvailability being shadowed into this field.
     */
    @field:RealObject
    private lateinit var real: GoogleApiAvailability

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int {
        checks++
        return reflector(Original::class.java, real).isGooglePlayServicesAvailable(context)
    }

    @ForType(GoogleApiAvailability::class)
    interface Original {
        @Direct
        fun isGooglePlayServicesAvailable(context: Context): Int
    }

    companion object {
        /**
         * The companion makes it static, so it keeps its value across tests unless reset.
         */
        var checks = 0
    }
}
