/*
 * Runs app startup and hosts the router's screens in one fragment container. onCreate starts a
 * lifecycle coroutine that checks the application class, runs store setup alongside a two-second
 * splash, resumes the app lifecycle and then pushes the root route. Store setup subscribes to
 * ServiceLocator state streams for sound settings, running state, warnings, exceptions and
 * external URLs, and keeps every subscription in one CompositeDisposable that onDestroy disposes.
 * Intents are parsed as deep links or Twitter OAuth results: deep links open only when a saved
 * account exists, and OAuth results either link the account or start a new game. Dialogs are
 * wrapped in suspendCoroutine so a coroutine can wait on the user's answer.
 */
package com.torsania

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.adapter.presenter.CommunicationErrorDialogFragment
import com.torsania.adapter.presenter.DeepLinkParser
import com.torsania.adapter.presenter.DialogClickListener
import com.torsania.adapter.presenter.FragmentTransactionLifecycleObserver
import com.torsania.adapter.presenter.SplashFragment
import com.torsania.adapter.presenter.beginFragmentTransaction
import com.torsania.audio.AudioController
import com.torsania.data.entity.TwitterAccountEntity
import com.torsania.di.ServiceLocator
import com.torsania.headers.AppSession
import com.torsania.usecase.cases.LifeCycleUsecase
import com.torsania.usecase.cases.TopUsecase
import com.torsania.usecase.cases.TwitterConnectionUsecase
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.AppVersion
import com.torsania.util.DencoAdvertisementTracker
import com.torsania.util.Logger
import com.torsania.util.RunState
import com.torsania.util.crash.CrashKeys
import com.torsania.util.crash.CrashReporter
import com.adjust.sdk.Adjust
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import io.ktor.http.decodeURLPart
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import java.io.IOException
import java.util.concurrent.TimeUnit
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.activity.MapsActivity
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.eltetec.korouter.RouteNotMatchException

class MainActivity : AppCompatActivity(), me.eltetec.korouter.Component {

    /**
     * Set to true only after the first startup coroutine has finished. Until then onResume skips
     * resumeApp, so the startup sequence is the one that resumes the app on first launch.
     */
    private var returningFromBackground = false
    private var shouldRunLifeCycle = true

    private var hasWindowFocus = false

    /**
     * Holds every stream subscription made in observeStores, and is disposed in onDestroy so the
     * audio controller and dialogs stop receiving updates.
     */
    private val disposables = CompositeDisposable()

    /** Logs a communication error and tells the user about it. */
    val onCommunicationError = Consumer<Exception> { e ->
        Logger.logError(e)
        val toast = Toast.makeText(this, R.string.communication_error_message, Toast.LENGTH_LONG)
        // The toast is pinned to the top edge, moved down by an offset of 80 pixels.
        toast.setGravity(Gravity.TOP, 0, 80)
        toast.show()
    }

    /**
     * The coroutine stays suspended until the continuation handed to ErrorDialogConfigBlock is
     * resumed, so a caller can wait for the user to close the dialog.
     */
    internal suspend fun showUnsupportedDeviceDialog() {
        return suspendCoroutine { continuation ->
            CommonDialogFragment.Builder.create(ErrorDialogConfigBlock(continuation, this))
                    .show(supportFragmentManager, "notSupportDeviceDialog")
        }
    }

    /**
     * Any caller suspends here for good, so nothing after checkAccountLoaded or
     * checkApplicationClass runs once a failure is found. The user can leave only through the
     * dialog's negative button, which finishes the activity.
     */
    internal suspend fun showLaunchFailedDialog() {
        // Never resumes the continuation.
        suspendCoroutine<Unit> {
            Handler(Looper.getMainLooper()).post(FailedDialogRunnable())
        }
    }

    /**
     * Adds the splash fragment to the shared container, waits two seconds, then removes that same
     * instance. delay suspends rather than blocks, so the main thread keeps serving the setup work
     * running alongside it.
     */
    internal suspend fun showSplashDelay() {
        val splashFragment = SplashFragment()
        beginFragmentTransaction {
            add(R.id.fragmentsContent, splashFragment)
        }
        delay(2000L)
        beginFragmentTransaction {
            remove(splashFragment)
        }
        Logger.debug("")
    }

    internal suspend fun checkApplicationClass() {
        try {
            // The cast inside throws ClassCastException when the process's Application isn't a
            // DencoApplication. Startup then halts here, because the suspension below is never
            // resumed, and the failure dialog is the only thing shown.
            getDencoApplication()
        } catch (e: ClassCastException) {
            // Never resumes the continuation.
            suspendCoroutine<Unit> {
                Handler(Looper.getMainLooper()).post(FailedDialogRunnable())
            }
        }
    }

    internal suspend fun checkAccountLoaded() {
        // Throws when no account is loaded yet.
        try {
            AppSession.getInstance().account
        } catch (e: UninitializedPropertyAccessException) {
            // The exception is recorded before the dialog, because the call below never returns.
            CrashReporter.recordException(e)
            showLaunchFailedDialog()
        }
    }

    internal suspend fun observeStores() {
        // Bootstrap must run first and initApp must complete (join) before any store is observed.
        // The subscriptions below read ServiceLocator state that these two calls set up.
        AppBootstrap.initialize(this, getDencoApplication())

        // Initialize store
        LifeCycleUsecase().initApp().join()

        // Each sound setting is copied into AudioController as it changes. A new value replaces
        // the previous one.
        ServiceLocator.soundConfigState.bgmVolume.observable.subscribe {
            AudioController.bgmVolume = it
        }.addTo(disposables)

        ServiceLocator.soundConfigState.seVolume.observable.subscribe {
            AudioController.seVolume = it
        }.addTo(disposables)

        ServiceLocator.soundConfigState.voiceVolume.observable.subscribe {
            AudioController.voiceVolume = it
        }.addTo(disposables)

        ServiceLocator.soundConfigState.mute.observable.subscribe {
            AudioController.mute = it
        }.addTo(disposables)

        // Running state is reduced to a Boolean (true only for RUNNING), and distinctUntilChanged
        // passes only changes. For example, RUNNING, RUNNING, then a non-running state gives true
        // then false, so playback resumes once and pauses once. An error or completion of the
        // stream stops all audio.
        ServiceLocator.systemState.runningState.observable
                .map(RunningStateFilter)
                .distinctUntilChanged()
                .subscribe(
                        PlayingToggleConsumer,
                        ErrorStopConsumer,
                        StopAction
                ).addTo(disposables)

        // Warnings are moved to the main thread because onCommunicationError shows a toast.
        ServiceLocator.systemState.warnings.observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(onCommunicationError)
                .addTo(disposables)

        // Exceptions are handled on the main thread, where ErrorReporter logs them and queues an
        // error dialog.
        ServiceLocator.systemState.exceptions.observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(ErrorReporter(this))
                .addTo(disposables)

        // throttleFirst lets through only the first URL in each 500 ms window. For example,
        // emissions at 0, 200 and 600 ms open the first and the third, and the one at 200 ms is
        // dropped, so a double tap opens a page once.
        ServiceLocator.systemState.externalUrl.observable
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UrlOpener(this))
                .addTo(disposables)

        // Updates the device's security provider through Google Play services. If Play services is
        // missing, a dialog is shown whose negative button finishes the activity, and setup still
        // continues to the background tasks.
        try {
            ProviderInstaller.installIfNeeded(applicationContext)
        } catch (e: GooglePlayServicesNotAvailableException) {
            CommonDialogFragment.Builder.create(GooglePlayUpdateDialogBuilder(this))
                    .show(supportFragmentManager, "needGooglePlayServiceUpdateDialog")
        }
        // The launch intent is handled only here, after the stores are set up, so a cold-start
        // deep link waits for initialization.
        startBackgroundTasks()
        Logger.debug("")
    }

    /**
     * checkAccountLoaded runs first. If no account is loaded, it suspends forever, so the rid
     * access below never runs without an account. An empty rid counts as no saved account.
     */
    internal suspend fun hasSavedAccount(): Boolean {
        checkAccountLoaded()
        return AppSession.getInstance().account.rid.isNotEmpty()
    }

    internal suspend fun showSnsConnectionSuccessDialog() {
        return suspendCoroutine { continuation ->

            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)
            val message = getString(R.string.sns_connection_result_success_message)

            // The coroutine resumes through this callback when the dialog is answered, so the
            // caller waits until then.
            val callback = DialogContinuationCallback(continuation)
            CommonDialogFragment.Builder.create(DialogConfigBlock(callback, title, subTitle, message))
                    .show(supportFragmentManager, "snsConnectionSuccessDialog")
        }
    }

    internal suspend fun showOverwriteDencoAccountDialog(useCase: TwitterConnectionUsecase) {
        return suspendCoroutine { continuation ->

            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)

            // The message names the Twitter screen name held by the use case.
            val message = String.format(getString(R.string.sns_connection_already_linked_another_rid),
                    useCase.twitterAccount.screenName)
            val yesBtn = getString(R.string.sns_connection_re_connection_dialog_positive_btn)
            val noBtn = getString(R.string.sns_connection_re_connection_dialog_negative_btn)

            // The use case is passed along with the continuation, so the dialog's answer can be
            // applied to this connection attempt.
            val callback = UseCaseContinuationCallback(continuation, useCase)

            CommonDialogFragment.Builder.create(UseCaseDialogConfigBlock(callback, title, subTitle, message, yesBtn, noBtn))
                    .show(supportFragmentManager, "overwriteConnectionDencoAccountDialogDialog")
        }
    }

    internal suspend fun showOverwriteTwitterAccountDialog(useCase: TwitterConnectionUsecase) {
        return suspendCoroutine {
            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)

            // This message names the platform nickname from the use case rather than the Twitter
            // screen name.
            val message = String.format(getString(R.string.sns_connection_already_linked_in_denco),
                    useCase.platformNickname)
            val yesBtn = getString(R.string.sns_connection_re_connection_dialog_positive_btn)
            val noBtn = getString(R.string.sns_connection_re_connection_dialog_negative_btn)

            // Unlike the Denco-account dialog, this one is resumed through a dismiss callback.
            val callback = UseCaseDismissCallback(it, useCase)

            CommonDialogFragment.Builder.create(UseCaseDialogConfigBlock(callback, title, subTitle, message, yesBtn, noBtn))
                    .show(supportFragmentManager, "overwriteConnectionTwitterAccountDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Drop the saved state so that no fragments are restored.
        if (savedInstanceState != null) {
            savedInstanceState.clear()
        }
        // The state is cleared before super.onCreate, because that call is where the fragment
        // manager would restore saved fragments.
        super.onCreate(savedInstanceState)
        CrashKeys.setActivity(MainActivity::class.java.name)
        // Lifecycle observers are registered before the layout and before the startup coroutine,
        // so they see every later lifecycle event.
        lifecycle.addObserver(FragmentTransactionLifecycleObserver(lifecycle))
        lifecycle.addObserver(DencoAdvertisementTracker.ActivityLifecycleObserver())

        setContentView(R.layout.activity_main)

        // check the play service
        checkPlayServices()

        // notification channel creation
        createNotificationChannel()

        Logger.debug("")

        launchOnLifecycle()
        // Runs on the IO dispatcher because getAdvertisingIdInfo blocks and can't be called on the
        // main thread. Each of the three caught failures is only logged, and the session keeps its
        // earlier IDs.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@MainActivity)
                // The IDs are stored only if the session already exists. If it is not ready yet,
                // the values fetched here are discarded.
                if (AppSession.isReady()) {
                    val session = AppSession.getInstance()
                    session.adjustId = Adjust.getAdid()
                    session.advertisingId = advertisingIdInfo.id
                }
            } catch (e: GooglePlayServicesNotAvailableException) {
                Logger.error("indicating that Google Play is not installed on this device.")
            } catch (e: GooglePlayServicesRepairableException) {
                Logger.error("indicating that there was a recoverable error connecting to Google Play Services.")
            } catch (e: IOException) {
                Logger.error("signaling connection to Google Play Services failed.")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The lifecycle use case is told to terminate before the subscriptions are disposed.
        LifeCycleUsecase().terminateApp()
        disposables.dispose()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip
        // channel setup. Creating a channel with an existing id does not add a second channel, so
        // running this on each onCreate keeps one default channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
                NotificationChannel(
                        getString(R.string.notification_default_channel_id),
                        getString(R.string.notification_default_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT)

        )
    }

    private fun handleIntent(intent: Intent) {
        // The parser sorts the intent into DeepLink, TwitterResult or another type. The other type
        // is ignored below.
        val intentData = DeepLinkParser.parse(intent)
        Logger.info("intent type:${intentData.type} raw:$intent")
        val bundle = intent.extras
        bundle?.let {
            // Every extra is logged as a key-to-value map, for example {source=push}.
            Logger.info("intent extras: ${bundle.keySet().map { key -> key to bundle.get(key) }.toMap()}")
        }

        when (intentData.type) {
            DeepLinkParser.DeepLinkType.DeepLink -> {

                // encodedPath keeps percent-escapes, so the router matches the still-encoded path.
                val path = intentData.uri?.encodedPath

                try {
                    // The route is first checked against the matcher. If there is no router, no
                    // matcher or no match result, the intent is dropped. A matched path goes to
                    // handleIntent(String), which opens it only when an account exists. A missing
                    // path is treated as "/".
                    DencoApplication.currentRouter?.matcher?.match(path ?: "/") ?: return
                    handleIntent(path ?: "/")
                } catch (e: RouteNotMatchException) {
                    // Unknown route: hand the path to the web view and go to the top
                    val usecase = WebViewUsecase()
                    // A missing path is passed to the web view as an empty string, while matching
                    // above used "/".
                    usecase.setWebDeeplink(path ?: "")
                    DencoApplication.currentRouter?.push("/")
                }
            }
            DeepLinkParser.DeepLinkType.TwitterResult -> {
                // The OAuth verifier is read from the result URI. Without one, nothing happens.
                // With a saved account the connection links to it; otherwise a new game is started
                // with the Twitter account.
                intentData.uri?.let { uri ->
                    uri.getQueryParameter("oauth_verifier")?.let { oauthVerifier ->
                        GlobalScope.launch {
                            if (hasSavedAccount()) {
                                startTwitterConnection(oauthVerifier)
                            } else {
                                startNewGameWithTwitterConnection(oauthVerifier)
                            }
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Intents delivered while the activity is alive are handled at once, unlike the launch intent,
     * which waits for store setup.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let(this::handleIntent)
    }

    /**
     * Runs once the activity is at least created. The application-class check runs first and halts
     * everything if it fails. Setup and splash then run concurrently in the same scope, and
     * awaitAll waits for both, so the splash lasts at least two seconds and longer if setup is
     * slower.
     */
    private fun launchOnLifecycle(): Job = lifecycleScope.launchWhenCreated {
        checkApplicationClass()

        val setup = async {
            observeStores()
        }
        val splash = async {
            showSplashDelay()
        }

        awaitAll(setup, splash)
        // From here on, onResume resumes the app on each return, because startup has finished its
        // own resume just below.
        returningFromBackground = true
        Logger.debug("")
        if (!AppVersion.isValid()) {
            startObserving()
        }
        if (shouldRunLifeCycle) {
            // resumeApp is awaited here, so the crash user id and the root route are set only
            // after the app has resumed.
            LifeCycleUsecase().resumeApp().join()
        }
        CrashKeys.setUserId(AppSession.getInstance().account.deviceId)
        // The root route is pushed last, after setup, the splash and the resume, so the first
        // screen appears on a ready app.
        DencoApplication.currentRouter?.push("/")
    }

    private fun startObserving() {
    }

    /**
     * Back press never uses the default behaviour. It asks through the finish dialog instead,
     * queued until the activity is at least created.
     */
    override fun onBackPressed() {
        lifecycleScope.launchWhenCreated {
            showFinishAppDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        if (returningFromBackground) {
            // Unlike startup, this resumeApp call is not awaited. Play services are checked again
            // on each return from the background.
            LifeCycleUsecase().resumeApp()
            checkPlayServices()
            // Set activity name to crash keys
            CrashKeys.setActivity(MainActivity::class.java.name)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the app on every onPause, including during the first startup.
        LifeCycleUsecase().pauseApp()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        this.hasWindowFocus = hasFocus
        super.onWindowFocusChanged(hasFocus)
    }

    private fun checkPlayServices() {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // The dialog is shown only when the check result is an error. Cancelling it finishes the
        // activity through FinishOnCancelListener, and 2000 is the request code passed with it.
        googleAPI.showErrorDialogFragment(this, result, 2000, FinishOnCancelListener(this))
    }

    private fun startBackgroundTasks() {
        // The launch intent is handled from GlobalScope. Route changes are moved back to
        // lifecycleScope inside handleIntent(String).
        GlobalScope.launch {
            handleIntent(intent)
        }
    }

    private fun getDencoApplication(): DencoApplication {
        return this.application as DencoApplication
    }

    /**
     * The router calls this on entering a route. "map" opens MapsActivity with the URL-decoded
     * profile parameter as the profilePath extra, then replaces the route with "/webview". For
     * example, profile=a%2Fb arrives as a/b. Any other route adds its component to the container
     * only when it is a Fragment.
     */
    override fun onEnter(path: String?, component: me.eltetec.korouter.Component?, params: Map<String, String>?) {
        Logger.debug("$path")
        when (path) {
            "map" -> {
                val mapIntent = Intent(this, MapsActivity::class.java)
                params?.get("profile")?.let {
                    mapIntent.putExtra("profilePath", it.decodeURLPart())
                }
                startActivity(mapIntent)
                // The map is a screen of its own: the game screen comes back under it.
                DencoApplication.currentRouter?.replace("/webview")
            }
            else -> {
                if (component is Fragment) {
                    beginFragmentTransaction {
                        add(R.id.fragmentsContent, component)
                    }
                }
            }
        }
    }

    /**
     * The counterpart of onEnter: a Fragment component leaving its route is removed from the
     * container. Other components need no removal.
     */
    override fun onLeave(path: String?, component: me.eltetec.korouter.Component?) {
        if (component is Fragment) {
            beginFragmentTransaction {
                remove(component)
            }
        }
    }

    /** Opens the given path depending on whether a Denco account exists. */
    fun handleIntent(path: String) {
        // Uses lifecycleScope, so the account check and the route push run on the main thread even
        // when the caller is on a background coroutine.
        lifecycleScope.launch {
            if (existsDencoAccount()) {
                openWithDencoAccount(path)
            } else {
                openWithoutDencoAccount(path)
            }
        }
    }

    private fun openWithDencoAccount(path: String) {
        DencoApplication.currentRouter?.push(path)
    }

    /**
     * The requested path is not kept. The user only sees the invalid-account dialog, posted to the
     * UI thread.
     */
    private fun openWithoutDencoAccount(path: String) {
        runOnUiThread {
            CommonDialogFragment.Builder.create {
                it.setTitle(getString(R.string.error_dialog_title))
                it.setSubtitle(getString(R.string.error_dialog_subtitle))
                it.setBody(getString(R.string.denco_account_invalid_dialog_body))
            }.show(supportFragmentManager, "dencoAccountInvalidDialog")
        }
    }

    /**
     * Returns false for a loaded account with an empty rid. If no account is loaded, the call
     * never returns and the launch failure dialog is shown instead.
     */
    suspend fun existsDencoAccount(): Boolean {
        return hasSavedAccount()
    }

    suspend fun migrateTwitterAccount(account: TwitterAccountEntity) {
        val loginUseCase = TopUsecase()
        val screenName = account.screenName
        val userId = account.id.toLong()
        val tokenSecret = account.tokenSecret
        // The account id is converted to Long for the login call, and the join waits until the
        // game has started with these Twitter credentials.
        loginUseCase.startGameWithTwitter(userId, screenName, account.token, tokenSecret).join()
    }

    private class UrlOpener(private val activity: MainActivity) : Consumer<Pair<String, String?>>
    {
        override fun accept(urls: Pair<String, String?>)
        {
            // The pair holds the primary URL and an optional fallback. The fallback is tried only
            // when no app can handle the primary URL, and if that fails too the error is just
            // logged.
            val (url, fallbackUrl) = urls
            try
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            }
            catch (e: ActivityNotFoundException)
            {
                Logger.logError(e)
                if (fallbackUrl != null)
                {
                    try
                    {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                        activity.startActivity(intent)
                    }
                    catch (e: ActivityNotFoundException)
                    {
                        Logger.logError(e)
                    }
                }
            }
        }
    }

    private class ErrorReporter(private val activity: MainActivity) : Consumer<Exception>
    {
        override fun accept(e: Exception)
        {
            // Every exception is reported at once, but the dialog waits until the activity is
            // resumed. While paused, the dialog stays pending rather than being shown or lost.
            Logger.report(e)
            // Wait until the activity is resumed before showing the dialog
            activity.lifecycleScope.launchWhenResumed {
                CommunicationErrorDialogFragment().show(
                    activity.supportFragmentManager,
                    "ErrorDialog"
                )
            }
        }
    }

    internal class GooglePlayUpdateDialogBuilder(private val activity: MainActivity) : (CommonDialogFragment.Builder) -> Unit
    {
        override fun invoke(builder: CommonDialogFragment.Builder)
        {
            with(builder) {
                setSubtitle(activity.getString(R.string.error_dialog_subtitle))
                setTitle(activity.getString(R.string.error_dialog_title))
                setBody(activity.getString(R.string.error_need_google_play_service_update))
                // The dialog can't be dismissed by an outside touch. The negative button finishes
                // the activity, and the positive button closes it with no further action.
                setCancelableOnTouchOutside(false)
                setListener(object : DialogClickListener()
                    {
                        override fun onPositiveClick()
                        {
                        }

                        override fun onNegativeClick()
                        {
                            activity.finish()
                        }
                    })
            }
        }
    }

    internal inner class FailedDialogRunnable : Runnable
    {
        // Posted to the main looper by its callers, so the dialog is shown from the main thread.
        // It is an inner class so it can read this activity's strings and finish it.
        override fun run()
        {
            CommonDialogFragment.Builder.create { builder -> with(builder) {
                setTitle(getString(R.string.error_dialog_title))
                setSubtitle(getString(R.string.error_dialog_subtitle))
                setBody(getString(R.string.launch_error_app_dialog_body))
                setNegativeText(getString(R.string.launch_error_app_negative_btn_text))
                // With outside touch and back press both blocked, the negative button, which
                // finishes the activity, is the only way out.
                setCancelableOnTouchOutside(false)
                setBlockBackPress(true)
                setListener(object : DialogClickListener()
                    {
                        override fun onPositiveClick()
                        {
                        }

                        override fun onNegativeClick()
                        {
                            this@MainActivity.finish()
                        }
                    })
            } }.run {
                show(
                    this@MainActivity.supportFragmentManager,
                    "dencoApplicationFailedDialog"
                )
            }
        }
    }

    /**
     * Used for the Play services error dialog: cancelling it ends the activity rather than leaving
     * the app running without Play services.
     */
    private class FinishOnCancelListener(private val activity: MainActivity) : DialogInterface.OnCancelListener
    {
        override fun onCancel(dialog: DialogInterface)
        {
            activity.finish()
        }
    }

    /**
     * Builds the finish-app dialog: the positive button finishes the activity, and the negative
     * button closes it and keeps the app running.
     */
    internal class FinishAppDialogBuilder(private val activity: MainActivity) : (CommonDialogFragment.Builder) -> Unit
    {
        override fun invoke(builder: CommonDialogFragment.Builder)
        {
            with(builder) {
                setSubtitle(activity.getString(R.string.finish_app_dialog_subtitle))
                setTitle(activity.getString(R.string.finish_app_dialog_title))
                setBody(activity.getString(R.string.finish_app_dialog_body))
                setPositiveText(activity.getString(R.string.finish_app_positive_btn_text))
                setNegativeText(activity.getString(R.string.finish_app_negative_btn_text))
                setListener(object : DialogClickListener()
                    {
                        override fun onPositiveClick()
                        {
                            activity.finish()
                        }

                        override fun onNegativeClick()
                        {
                        }
                    })
            }
        }
    }

    private object BgmVolumeConsumer : Consumer<Float>
    {
        override fun accept(volume: Float)
        {
            AudioController.bgmVolume = volume
        }
    }

    private object SeVolumeConsumer : Consumer<Float>
    {
        override fun accept(volume: Float)
        {
            AudioController.seVolume = volume
        }
    }

    private object VoiceVolumeConsumer : Consumer<Float>
    {
        override fun accept(volume: Float)
        {
            AudioController.voiceVolume = volume
        }
    }

    private object MuteConsumer : Consumer<Boolean>
    {
        override fun accept(mute: Boolean)
        {
            AudioController.mute = mute
        }
    }

    private object RunningStateFilter : Function<RunState, Boolean>
    {
        override fun apply(state: RunState): Boolean
        {
            // For example, RUNNING maps to true and any other RunState maps to false.
            return state == RunState.RUNNING
        }
    }

    /**
     * Because of distinctUntilChanged upstream, this sees only changes, never two equal values in
     * a row.
     */
    private object PlayingToggleConsumer : Consumer<Boolean>
    {
        override fun accept(running: Boolean)
        {
            // True resumes playback. False pauses it.
            if (running)
            {
                AudioController.resumePlayback()
            }
            else
            {
                AudioController.pauseAll()
            }
        }
    }

    /**
     * An error ends the running-state subscription, so all audio is stopped rather than left in
     * its last state.
     */
    private object ErrorStopConsumer : Consumer<Throwable>
    {
        override fun accept(throwable: Throwable)
        {
            AudioController.stopAll()
        }
    }

    /**
     * Completion of the running-state stream also stops all audio.
     */
    private object StopAction : Action
    {
        override fun run()
        {
            AudioController.stopAll()
        }
    }

    private fun startNewGameWithTwitterConnection(oauthVerifier: String) {
        lifecycleScope.launch {
            // The new game is started with the signed-in Twitter account, then the game screen opens.
            TwitterConnectionUsecase().startConnectionForNewUser(oauthVerifier) {
                migrateTwitterAccount(twitterAccount)
            }
            // The game screen is pushed after the connection call returns, whether or not the
            // migration inside it ran.
            DencoApplication.currentRouter?.push("webview")
        }
    }

    private fun startTwitterConnection(oauthVerifier: String)
    {
        lifecycleScope.launch {
            TwitterConnectionUsecase().startConnectionForExistingUser(oauthVerifier) {
                // The two overwrite checks run in this order, and each dialog suspends until
                // answered, so both can appear one after the other. The cancelled flag is read
                // only after both.
                if (shouldOverwriteDencoAccount()) {
                    showOverwriteDencoAccountDialog(this)
                }
                if (shouldOverwriteTwitterAccount()) {
                    showOverwriteTwitterAccountDialog(this)
                }
                // A cancelled connection is neither committed nor reported
                if (cancelled) {
                    return@startConnectionForExistingUser
                }
                commitConnectionForExistingUser()
                showSnsConnectionSuccessDialog()
            }
            // The game screen is opened after the connection call returns, including when the
            // connection was cancelled.
            DencoApplication.currentRouter?.push("webview")
        }
    }
}

