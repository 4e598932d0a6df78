package com.torsania

import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.adapter.presenter.DencoAccountInvalidDialog
import com.torsania.adapter.presenter.SplashFragment
import com.torsania.headers.AppSession
import com.torsania.usecase.cases.LifeCycleUsecase
import com.torsania.usecase.cases.TwitterAccountUseCase
import com.torsania.usecase.cases.TwitterLoginUseCase
import com.torsania.util.Logger
import com.torsania.util.AppVersion
import com.torsania.util.crash.CrashKeys
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import io.reactivex.functions.Consumer
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {

        private var returningFromBackground = false
        private var shouldRunLifeCycle = true

        /** Logs a communication error and tells the user about it. */
        val onCommunicationError = Consumer<Exception> { e ->
                Logger.error(e)
                val toast = Toast.makeText(this, R.string.communication_error_message, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.TOP, 0, 80)
                toast.show()
        }

        /** Cleans up and closes the activity once the user confirms. */
        val exitOnConfirm: (Boolean) -> Unit = { confirmed ->
                if (confirmed) {
                        runBlocking(Dispatchers.Main) {
                                dispose()
                        }
                        finish()
                }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                boot()
                launch(Dispatchers.IO) {
                        try {
                                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@MainActivity)
                                if (AppSession.AccountManager.isReady()) {
                                        val session = AppSession.AccountManager.getInstance()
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

        private fun boot() {
                launch {
                        checkDeviceCompatibility()

                        val async0 = async {
                                observeStores()
                        }
                        val async1 = async {
                                showSplash()
                        }

                        awaitAll(async0, async1)
                        returningFromBackground = true
                        Logger.debug("")
                        if (!AppVersion.isValid()) {
                                startObserving()
                        }
                        if (shouldRunLifeCycle) {
                                val job = LifeCycleUsecase().execute()
                                job.join()
                        }
                        CrashKeys.setUserId(AppSession.AccountManager.getInstance().account().id())
                        val korouter = DencoApplication.currentRouter
                        korouter?.push("/")
                }
        }

        suspend fun checkDeviceCompatibility() {
        }

        suspend fun observeStores() {
        }

        internal suspend fun dispose() {
        }

        private fun startObserving() {
        }

        suspend fun showSplash() {
                val splash = SplashFragment()
                transaction {
                        a(R.id.content, splash)
                        Logger.debug("")
                }
                delay(TimeUnit.SECONDS.toMillis(3L))
                transaction {
                        a(splash)
                }
        }

        /** Opens the given path depending on whether a Denco account exists. */
        fun handleIntent(path: String) {
                launch {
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

        private fun openWithoutDencoAccount(path: String) {
                runOnUiThread {
                        DencoAccountInvalidDialog().show(supportFragmentManager, "dencoAccountInvalidDialog")
                }
        }

        suspend fun existsDencoAccount(): Boolean {
                return AppSession.AccountManager.exists()
        }

        /** Builder settings for a dialog answered through the given listener. */
        fun dialogConfig(
                onAnswer: (Boolean) -> Unit,
                titleText: String,
                subTitleText: String,
                messageText: String,
                positiveText: String,
                negativeText: String
        ): CommonDialogFragment.Builder.() -> Unit {
                return {
                        title(titleText)
                        subTitle(subTitleText)
                        message(messageText)
                        listener(onAnswer)
                        positiveButton(positiveText)
                        negativeButton(negativeText)
                }
        }

        fun migrateTwitterAccount(useCase: TwitterAccountUseCase) {
                useCase.execute {
                        val account = loadAccount()
                        val loginUseCase = TwitterLoginUseCase()
                        val screenName = account.screenName()
                        val userId = account.userId().toLong()
                        val tokenSecret = account.tokenSecret()
                        val job = loginUseCase.login(userId, screenName, account.token(), tokenSecret)
                        job.join()
                        complete()
                }
        }
}
