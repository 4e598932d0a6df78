/*
 * Runs the use cases end to end against the endpoints that StandIns.boot sets up, and checks what
 * reaches the shared ServiceLocator states and what StandIns.state records. setUp boots before
 * each test. newGame starts a game and waits until the account has a rid, and most tests build on
 * that account. Use-case work finishes off the test thread, so results are awaited with eventually
 * instead of read at once. The Twitter helpers follow the authorization step by hand to get the
 * verifier the connection use cases need.
 */
package com.torsania.usecase.cases

import com.google.firebase.iid.FirebaseInstanceId
import com.torsania.StandIns
import com.torsania.StandIns.eventually
import com.torsania.StandIns.has
import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.di.ServiceLocator
import com.torsania.security.DeviceFingerprint
import com.torsania.util.url.toUrl
import io.ktor.client.features.ClientRequestException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServerAccessTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the account the state holds now, not the one it held when the
     * test was built.
     */
    private val account get() = ServiceLocator.accountState.account.value

    @Before
    fun setUp() = StandIns.boot()

    private fun newGame(): AccountEntity {
        TopUsecase().startGame()
        // startGame does not wait for registration, so this polls until the account gets a
        // non-empty rid.
        eventually { account.rid.isNotEmpty() }
        return account
    }

    /** Signs in at the Twitter stand-in as the browser would, and gives the callback's verifier. */
    private fun signInToTwitter(useCase: TwitterConnectionUsecase, screenName: String): String {
        useCase.setConsumerKeyPair(TwitterConsumerKeyPairEntity("consumer-key", "consumer-secret"))
        val url = useCase.requestAuthorizationUrl("exampleapp://open/twitterResult")
        val connection = URL("$url&screen_name=$screenName").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which carries the callback with its
        // verifier, can be read.
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        // The regex takes the verifier up to the next & or the end, and a missing Location or
        // verifier throws here.
        return Regex("oauth_verifier=([^&]+)").find(location)!!.groupValues[1]
    }

    private fun connectTwitter(screenName: String) = runBlocking {
        val useCase = TwitterConnectionUsecase()
        val verifier = signInToTwitter(useCase, screenName)
        // A second use-case instance finishes the connection. Inside the block both overwrite
        // checks must be false, since the account has no link yet and callers pass a fresh screen
        // name.
        TwitterConnectionUsecase().startConnectionForExistingUser(verifier) {
            assertFalse(shouldOverwriteDencoAccount())
            assertFalse(shouldOverwriteTwitterAccount())
            commitConnectionForExistingUser()
        }
    }

    @Test
    fun startUpDataHoldsTheEnvironmentAndTheAccountFoundByDeviceHash() {
        assertEquals(StandIns.urls.game, ServiceLocator.environmentState.current.value.appEntry.toString())
        // Before any game, the account holds only the device hash, with the rid and token fields
        // empty.
        assertEquals(AccountEntity("", DeviceFingerprint.getDeviceHash(), ""), account)
        val registered = newGame()
        // Booting again with sameDevice = true must find the registered account again by its
        // device hash.
        StandIns.boot(sameDevice = true)
        assertEquals(registered, account)
    }

    @Test
    fun termsTextIsFetched() {
        AgreementUsecase().getAgreementText()
        eventually { ServiceLocator.agreementState.agreementText.has { it.isNotBlank() } }
    }

    @Test
    fun appInfoAndStartScreenBackgroundsAreFetchedAndKept() {
        TopUsecase().begin(newGame())
        eventually { ServiceLocator.appInfoState.appInfo.has { it.platform == "Android" } }
        eventually { runBlocking { TopUsecase().loadDynamicTopImagePath() } != null }
        assertTrue(File(runBlocking { TopUsecase().loadDynamicTopImagePath() }!!).length() > 0)
    }

    @Test
    fun aNewGameRegistersTheAccount() {
        val registered = newGame()
        assertEquals(DeviceFingerprint.getDeviceHash(), registered.deviceId)
        // The recorded devices are keyed by device id and must hold the same rid the app got.
        assertEquals(registered.rid, StandIns.state.devices[registered.deviceId]?.rid)
        assertTrue(StandIns.system.webViewEnabled.value)
    }

    @Test
    fun continuingSendsThePushToken() {
        val registered = newGame()
        TopUsecase().continueGame()
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The push token recorded for this rid must equal the one Firebase gives the device.
        eventually { StandIns.state.fcmTokens[registered.rid] == token }
    }

    @Test
    fun aPurchaseIsCheckedByTheServer() {
        newGame()
        val purchase = """{"packageName":"jp.dorravel.loc.torsania","productId":"coin_100","purchaseToken":"t-1","purchaseState":0}"""
        assertEquals("", runBlocking { ContentUsecase().fetchContent(purchase) }.message)
        // The same purchase is sent twice: the first is accepted with an empty message, and the
        // second is answered already_completed.
        assertEquals("already_completed", runBlocking { ContentUsecase().fetchContent(purchase) }.message)
    }

    @Test
    fun storyVoicesAreDownloadedUnpackedAndRemoved() {
        newGame()
        val voices = File(context.cacheDir, "Voices")
        StoryUsecase().prepareTelling("main", "1", "2")
        // Two voice ids are asked for, so two .ogg files are expected in the cache's Voices
        // folder, and cleanUpVoice's job is joined before the folder is checked.
        eventually { voices.listFiles()?.count { it.name.endsWith(".ogg") } == 2 }
        runBlocking { StoryUsecase().cleanUpVoice().join() }
        assertFalse(voices.exists())
    }

    @Test
    fun aTweetIsPosted() {
        newGame()
        val tweeter = "tweeter-${System.nanoTime()}"
        connectTwitter(tweeter)
        var posted = false
        TwitterShareUsecase().apply {
            setCredentials("consumer-key", "consumer-secret")
            setOnSuccess { posted = true }
            postTweet("hello from the station")
        }
        // posted is read right after postTweet, so the success callback must have run before
        // postTweet returned.
        assertTrue(posted)
        assertEquals("hello from the station", StandIns.state.twitterUsers[tweeter]?.lastStatus)
    }

    @Test
    fun twitterSignInLinksTheAccountAndATransferTakesItOver() {
        val first = newGame()
        val linker = "linker-${System.nanoTime()}"
        connectTwitter(linker)
        assertTrue(runBlocking { TwitterConnectionUsecase().getBondsUser() }.isConnected)

        // Another device's account signing in with the same Twitter user is asked to overwrite.
        StandIns.boot()
        val second = newGame()
        assertTrue(second.rid != first.rid)
        runBlocking {
            val verifier = signInToTwitter(TwitterConnectionUsecase(), linker)
            TwitterConnectionUsecase().startConnectionForExistingUser(verifier) {
                assertTrue(shouldOverwriteDencoAccount())
                cancel()
            }
        }

        // A third device takes the account over from Twitter.
        StandIns.boot()
        runBlocking {
            val verifier = signInToTwitter(TwitterConnectionUsecase(), linker)
            // For a new user, the block starts a game with the Twitter account's id, screen name
            // and token pair, and the app must then end up with the first device's rid.
            TwitterConnectionUsecase().startConnectionForNewUser(verifier) {
                TopUsecase().startGameWithTwitter(
                    twitterAccount.id.toLong(), twitterAccount.screenName, twitterAccount.token, twitterAccount.tokenSecret
                )
            }
        }
        eventually { account.rid == first.rid }
    }

    @Test
    fun theMapMarkerProfileIsFetched() {
        newGame()
        MapUsecase().prepareMarkerProfile("/api/map/yamanote")
        eventually { ServiceLocator.mapProfileState.profile.has { it.locations.isNotEmpty() } }
    }

    @Test
    fun aFailedRequestIsReportedAsANetworkError() {
        newGame()
        val warnings = mutableListOf<Exception>()
        StandIns.system.warnings.observable.subscribe { warnings += it }
        MapUsecase().prepareMarkerProfile("/api/no-such-path")
        eventually { warnings.isNotEmpty() }
        // An unknown path arrives on the warnings stream as a ClientRequestException with status
        // 404, not as an error thrown to the caller.
        assertEquals(404, (warnings.first() as ClientRequestException).response.status.value)
    }

    @Test
    fun anErrorAnswerFromTheServerFailsTheCall() {
        newGame()
        // This purchase has no productId, and the server's error answer makes fetchContent throw
        // ClientRequestException.
        val purchase = """{"packageName":"jp.dorravel.loc.torsania","purchaseToken":"t-2","purchaseState":0}"""
        val error = runCatching { runBlocking { ContentUsecase().fetchContent(purchase) } }.exceptionOrNull()
        assertTrue(error is ClientRequestException)
    }

    @Test
    fun aRequestWithoutTheAccountsTokenIsRefused() {
        val warnings = mutableListOf<Exception>()
        StandIns.system.warnings.observable.subscribe { warnings += it }
        MapUsecase().prepareMarkerProfile("/api/map/yamanote")
        eventually { warnings.isNotEmpty() }
        assertEquals(401, (warnings.first() as ClientRequestException).response.status.value)
    }

    @Test
    fun withoutANetworkTheStartFailsWithAnException() {
        // The environment points at loopback port 9 before any game, and the failed request must
        // show up on the exceptions stream instead of warnings.
        val url = "http://127.0.0.1:9/".toUrl()
        ServiceLocator.environmentState.setEnv(EnvironmentEntity("offline", url, url, url, url))
        val exceptions = mutableListOf<Exception>()
        StandIns.system.exceptions.observable.subscribe { exceptions += it }
        AgreementUsecase().getAgreementText()
        eventually { exceptions.isNotEmpty() }
        assertNotNull(exceptions.first())
    }
}
