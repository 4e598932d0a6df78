package com.torsania

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torsania.headers.AccountManager
import com.torsania.adapter.presenter.DeepLinkParser
import com.torsania.adapter.presenter.FragmentTransactionLifecycleObserver
import com.torsania.adapter.presenter.MapsActivity
import com.torsania.adapter.presenter.SplashFragment
import com.torsania.adapter.presenter.beginFragmentTransaction
import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.audio.AudioController
import com.torsania.di.ServiceLocator
import com.torsania.usecase.cases.CacheClearUseCase
import com.torsania.usecase.cases.LifeCycleUsecase
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.DencoAdvertisementTracker
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import com.torsania.util.crash.CrashReporter
import com.torsania.util.prop.RemoteConfigStore
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import io.ktor.http.decodeURLPart
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import jp.dorravel.loc.torsania.R
import kotlin.KotlinNullPointerException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.eltetec.korouter.RouteNotMatchException

class MainActivity : AppCompatActivity(), me.eltetec.korouter.Component {

    private var returningFromBackground = false

    private var hasWindowFocus = false

    private val disposables = CompositeDisposable()

    internal suspend fun showUnsupportedDeviceDialog() {
        return suspendCoroutine { continuation ->
            CommonDialogFragment.create(UnsupportedDeviceDialogBuilder(continuation, this))
                    .show(supportFragmentManager, "notSupportDeviceDialog")
        }
    }

    internal suspend fun waitForMainThread() {
        // Never resumes the continuation.
        suspendCoroutine<Unit> {
            Handler(Looper.getMainLooper()).post(AccountErrorRunnable(this))
        }
    }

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

    internal suspend fun checkDeviceCompatibility() {
        try {
            getDencoApplication()
        } catch (e: ClassCastException) {
            // Never resumes the continuation.
            suspendCoroutine<Unit> {
                Handler(Looper.getMainLooper()).post(ApplicationCastErrorRunnable(this))
            }
        }
    }

    internal suspend fun loadSettings() {
        // Throws when no account is loaded yet.
        try {
            AccountManager.requireAccount()
        } catch (e: KotlinNullPointerException) {
            CrashReporter.record(e)
            waitForMainThread()
        }
    }

    internal suspend fun observeStores() {
        AppBootstrap.start(this, getDencoApplication())

        // Initialize store
        LifeCycleUsecase().initApp().join()

        ServiceLocator.geoLocationUseCase.bgmVolume.observable.b {
            AudioController.bgmVolume = it
        }.addTo(disposables)

        ServiceLocator.geoLocationUseCase.seVolume.observable.b {
            AudioController.seVolume = it
        }.addTo(disposables)

        ServiceLocator.geoLocationUseCase.voiceVolume.observable.b {
            AudioController.voiceVolume = it
        }.addTo(disposables)

        ServiceLocator.geoLocationUseCase.mute.observable.b {
            AudioController.mute = it
        }.addTo(disposables)

        ServiceLocator.mediaConfigUseCase.runningState.observable
                .d(RunningStateFilter)
                .a()
                .subscribe(
                        RunningStateObserver,
                        RunningStateErrorHandler,
                        RunningStateCompleteHandler
                ).addTo(disposables)

        ServiceLocator.mediaConfigUseCase.warnings.observable.a(AndroidSchedulers.mainThread())
                .b(WarningObserver(this))
                .addTo(disposables)

        ServiceLocator.mediaConfigUseCase.exceptions.observable.a(AndroidSchedulers.mainThread())
                .b(ExceptionObserver(this))
                .addTo(disposables)

        ServiceLocator.mediaConfigUseCase.externalUrl.observable
                .c(500L, TimeUnit.MILLISECONDS)
                .c()
                .a(AndroidSchedulers.mainThread())
                .b(ExternalUrlObserver(this))
                .addTo(disposables)

        try {
            g.b.a.c.e.a.a(applicationContext)
        } catch (e: GooglePlayServicesNotAvailableException) {
            CommonDialogFragment.create(PlayServicesUpdateDialogBuilder(this))
                    .show(supportFragmentManager, "needGooglePlayServiceUpdateDialog")
        }
        startBackgroundTasks()
        Logger.debug("")
    }

    internal suspend fun hasSavedAccount(): Boolean {
        loadSettings()
        return AccountManager.requireAccount().user.id.isNotEmpty()
    }

    private fun handleOauthCallback(queryString: String) {
        GlobalScope.launch(block = OauthCallbackCoroutine(queryString))
    }

    private fun launchTwitterOauth(targetUrl: String) {
        GlobalScope.launch(Dispatchers.Default, block = TwitterOauthCoroutine(this, targetUrl))
    }

    internal suspend fun showSnsConnectionSuccessDialog() {
        return suspendCoroutine { continuation ->

            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)
            val message = getString(R.string.sns_connection_result_success_message)

            val callback = DialogContinuationCallback(continuation)
            CommonDialogFragment.create(SnsConnectionSuccessDialogBuilder(callback, this@MainActivity, title, subTitle,
                    message))
                    .show(supportFragmentManager, "snsConnectionSuccessDialog")
        }
    }

    internal suspend fun showOverwriteDencoAccountDialog(useCase: CacheClearUseCase) {
        return suspendCoroutine { continuation ->

            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)

            val message = String.format(getString(R.string.sns_connection_already_linked_another_rid),
                    useCase.twitterAccount.rid)
            val yesBtn = getString(R.string.sns_connection_re_connection_dialog_positive_btn)
            val noBtn = getString(R.string.sns_connection_re_connection_dialog_negative_btn)

            val callback = UseCaseContinuationCallback(continuation, this@MainActivity, useCase, title, subTitle,
                    message, yesBtn, noBtn)

            CommonDialogFragment.create(DencoAccountOverwriteDialogBuilder(callback, this@MainActivity, useCase,
                    title, subTitle, message, yesBtn, noBtn))
                    .show(supportFragmentManager, "overwriteConnectionDencoAccountDialogDialog")
        }
    }

    internal suspend fun showOverwriteTwitterAccountDialog(useCase: CacheClearUseCase) {
        return suspendCoroutine {
            val title = getString(R.string.sns_connection_title)
            val subTitle = getString(R.string.sns_connection_subtitle)

            val message = String.format(getString(R.string.sns_connection_already_linked_in_denco),
                    useCase.platformNickname)
            val yesBtn = getString(R.string.sns_connection_re_connection_dialog_positive_btn)
            val noBtn = getString(R.string.sns_connection_re_connection_dialog_negative_btn)

            val callback = UseCaseDismissCallback(it, this@MainActivity, useCase, title, subTitle,
                    message,
                    yesBtn, noBtn)

            CommonDialogFragment.create(TwitterAccountOverwriteDialogBuilder(callback, this@MainActivity, useCase,
                    title, subTitle, message, yesBtn, noBtn))
                    .show(supportFragmentManager, "overwriteConnectionTwitterAccountDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Drop the saved state so that no fragments are restored.
        if (savedInstanceState != null) {
            savedInstanceState.clear()
        }
        super.onCreate(savedInstanceState)
        CrashKeys.setActivity(MainActivity::class.java.name)
        lifecycle.a(FragmentTransactionLifecycleObserver(lifecycle))
        lifecycle.a(DencoAdvertisementTracker.ActivityLifecycleObserver())

        setContentView(R.layout.activity_main)

        // check the play service
        checkPlayServices()

        // notification channel creation
        createNotificationChannel2()

        Logger.debug("")

        launchOnLifecycle()
    }

    override fun onDestroy() {
        super.onDestroy()
        LifeCycleUsecase().terminateApp()
        disposables.b()
    }

    private fun createNotificationChannel2() {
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
        val intentData = DeepLinkParser.parse(intent)
        Logger.info("intent type:${intentData.type} raw:$intent")
        val bundle = intent.extras
        bundle?.let {
            Logger.info("intent extras: ${bundle.keySet().map { key -> key to bundle.get(key) }.toMap()}")
        }

        when (intentData.type) {
            DeepLinkParser.DeepLinkType.DeepLink -> {

                val path = intentData.uri?.encodedPath

                try {
                    DencoApplication.currentRouter?.push(path ?: "/")
                } catch (e: RouteNotMatchException) {
                    // Unknown route: hand the path to the web view and go to the top
                    val usecase = WebViewUsecase()
                    usecase.setWebDeeplink(path ?: "")
                    DencoApplication.currentRouter?.push("/")
                }
            }
            DeepLinkParser.DeepLinkType.TwitterResult -> {
                intentData.uri?.let { uri ->
                    uri.getQueryParameter("oauth_verifier")?.let { queryString ->
                        GlobalScope.launch(
                                block = HandleIntentCoroutine(
                                        this,
                                        queryString
                                )
                        )
                    }
                }
            }
            else -> {

            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let(this::handleIntent)
    }

    private fun launchOnLifecycle(): Job = lifecycleScope.a(
            BootCoroutine(
                    this
            )
    )

    override fun onBackPressed() {
        lifecycleScope.a(
                BackPressFinishCoroutine(
                        this
                )
        )
    }

    override fun onResume() {
        super.onResume()
        if (returningFromBackground) {
            LifeCycleUsecase().resumeApp()
            checkPlayServices()
            // Set activity name to crash keys
            CrashKeys.setActivity(MainActivity::class.java.name)
        }
    }

    override fun onPause() {
        super.onPause()
        LifeCycleUsecase().pauseApp()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        AudioController.AnalyticsTracker.onFocusChanged(hasFocus)
        this.hasWindowFocus = hasFocus
        super.onWindowFocusChanged(hasFocus)
    }

    private fun checkPlayServices() {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.b(this)
        googleAPI.b(this, result, 2000, PlayServicesDialogCancelListener(this))
    }

    private fun observeUpdates() {
        RemoteConfigStore.from(applicationContext).observe(RemoteConfigCallback(this))
    }

    private fun startBackgroundTasks() {
        GlobalScope.launch(
                block = HandleIntentCoroutineUnused(
                        this
                )
        )
    }

    private fun getDencoApplication(): DencoApplication {
        return this.application as DencoApplication
    }

    override fun onEnter(path: String?, anyObject: me.eltetec.korouter.Component?, query: Map<String, String>?) {
        Logger.debug("$path")
        when (path) {
            "map" -> {
                val mapIntent = Intent(this, MapsActivity::class.java)
                query?.get("profile")?.let {
                    mapIntent.putExtra("profilePath", it.decodeURLPart())
                }
                startActivity(mapIntent)
            }
            else -> {
                if (anyObject is Fragment) {
                    beginFragmentTransaction {
                        add(R.id.fragmentsContent, anyObject)
                    }
                }
            }
        }
    }

    override fun onLeave(path: String?, anyObject: me.eltetec.korouter.Component?) {
    }
}
