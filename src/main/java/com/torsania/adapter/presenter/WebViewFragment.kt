/*
 * Hosts the app's main DencoWebView and bridges its pages to native code. The RpcWebViewClient
 * built in the webViewClient field maps request paths under /native/ to handlers that play audio,
 * fetch location, push router routes, post tweets, and start or restore purchases; most handlers
 * answer at once with a wrapped message or key-value response. onCreateView inflates the layout,
 * attaches that client and a listener for load errors and loading indicators, keeps the web view,
 * and subscribes to reload, location and deep-link streams; onDestroyView clears those
 * subscriptions through the shared CompositeDisposable. Results that arrive later, such as
 * check-in locations, resume timing or finished purchases, are pushed into the page by evaluating
 * JavaScript built from request objects.
 */
package com.torsania.adapter.presenter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torsania.DencoApplication
import com.torsania.MainActivity
import com.torsania.adapter.presenter.webview.activateLocation
import com.torsania.adapter.presenter.webview.permissionsResultHandler
import com.torsania.audio.AudioController
import com.torsania.audio.BgmPlayer
import com.torsania.audio.SePlayer
import com.torsania.data.entity.LocationEntity
import com.torsania.external.request.WebViewRpcCheckinRequest
import com.torsania.external.request.WebViewRpcPaymentRequest
import com.torsania.external.request.WebViewRpcPreparedVoiceRequest
import com.torsania.external.request.WebViewRpcResumedRequest
import com.torsania.external.resource.net.TweetFailedException
import com.torsania.external.responses.WebViewRpcKVResponse
import com.torsania.external.view.BillingViewCanNotLaunchBillingFlow
import com.torsania.external.view.BillingViewConnectionFailedException
import com.torsania.external.view.BillingViewConsumeFailedException
import com.torsania.external.view.BillingViewSkuDetailsAsyncFailedException
import com.torsania.external.view.DencoWebView
import com.torsania.headers.AppSession
import com.torsania.headers.RequestHeaders
import com.torsania.usecase.cases.GeoLocationUsecase
import com.torsania.usecase.cases.LifeCycleUsecase
import com.torsania.usecase.cases.LoadingUsecase
import com.torsania.usecase.cases.StoryUsecase
import com.torsania.usecase.cases.TwitterShareUsecase
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.DencoAdvertisementTracker
import com.torsania.util.DencoDate
import com.torsania.util.DigestSigner
import com.torsania.util.FeatureFlags
import com.torsania.util.FileUtils
import com.torsania.util.Logger
import com.torsania.util.NetworkChecker
import com.torsania.util.crash.CrashKeys
import com.torsania.di.ServiceLocator
import io.ktor.http.encodeURLParameter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.rxkotlin.addTo
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import me.eltetec.korouter.Component

/**
 * Also acts as a router Component: onEnter shows DialogFragment components over this fragment and
 * onLeave does nothing.
 */
class WebViewFragment : Fragment(), Component {
    companion object

    /**
     * Set in onCreateView from the inflated layout; every use goes through a safe call, so
     * anything that reaches it before the view exists, or when the view lookup fails, does
     * nothing.
     */
    private var webView: DencoWebView? = null
    /**
     * Starts as the construction time and is overwritten on each onPause; onResume reports it, so
     * the first resume after creation sends the construction time as the pause time.
     */
    private var pausedAt = DencoDate()
    /**
     * Holds the subscriptions made by subscribeReloading, subscribeGeoLocation and
     * subscribeWebDeeplink; clear() disposes them but leaves the container usable, so a recreated
     * view can subscribe again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Built once per fragment instance; the handler lambdas capture this fragment, so they read
     * webView, activity and context when a request arrives, not when the client is built.
     */
    private val webViewClient = RpcWebViewClient.Builder.create {
        addDispatcher(
            path = "/native/checkin"
        ) { parameters ->
            val maxAccuracyMeters: Int = parameters["acc"]?.firstOrNull()?.toInt() ?: 6800
            val maxAgeSeconds: Int = parameters["sec"]?.firstOrNull()?.toInt() ?: 60
            val timeoutSeconds: Int = parameters["timeout"]?.firstOrNull()?.toInt()
                ?: 6
            // runBlocking holds the calling thread until the suspending activateLocation returns.
            // The page only gets "result_wait" here; the location itself reaches it later through
            // subscribeGeoLocation, which evaluates a WebViewRpcCheckinRequest script.
            runBlocking {
                if (this@WebViewFragment.activateLocation()) {
                    GeoLocationUsecase().prepareAndUpdateLocation(maxAccuracyMeters, maxAgeSeconds, timeoutSeconds)
                    return@runBlocking wrapMessage("result_wait")
                } else {
                    return@runBlocking wrapMessage("result_not_permission")
                }
            }
        }

        addDispatcher(
            path = "/native/get_auth_header"
        ) {
            // Answers with the same header map that onCreateView sets as the web view's
            // defaultHeaders, built fresh on each call.
            return@addDispatcher WebViewRpcKVResponse(
                RequestHeaders.buildHeaders()
            )
        }

        addDispatcher(
            path = "/native/sound/bgm/play"
        ) { parameters ->
            parameters["name_en"]?.firstOrNull()?.let {
                // When no name is given or findByName yields null, the chained let skips playback,
                // yet the page still gets "result_ok".
                BgmPlayer.Track.findByName(it)
            }?.let { track ->
                AudioController.playBgm(track)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/bgm/stop"
        ) {
            AudioController.stopBgm()
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/se/play"
        ) { parameters ->
            parameters["name_en"]?.firstOrNull()?.let {
                // Same pattern as BGM: an unmatched sound-effect path plays nothing but still
                // answers "result_ok".
                SePlayer.SoundEffect.fromPath(it)
            }?.let { sound ->
                AudioController.playSe(sound)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/se/stop"
        ) {
            AudioController.stopSe()
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/cv/play"
        ) { parameters ->
            parameters["name_en"]?.firstOrNull()?.let { name ->
                AudioController.playVoice(name)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/cv/stop"
        ) {
            AudioController.stopVoice()
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/cv/download"
        ) { parameters ->
            val category = parameters["category"]?.firstOrNull()
            val target = parameters["target"]?.firstOrNull()
            val chapter = parameters["chapter"]?.firstOrNull()
            // All three parameters are required; if any is missing nothing is downloaded and the
            // reply is the same "result_ok" as on success.
            if (null == category || null == target || null == chapter) {
                return@addDispatcher wrapMessage("result_ok")
            }

            // Blocks the calling thread while prepareTelling's job runs on Dispatchers.Default;
            // runBlocking also waits for the child launch, so the "download" event with
            // WebViewRpcPreparedVoiceRequest(true) is sent on the main dispatcher before this
            // handler returns.
            runBlocking(Dispatchers.Default) {
                StoryUsecase().prepareTelling(category, target, chapter).join()
                launch(Dispatchers.Main) {
                    webView?.emitEvent("download", WebViewRpcPreparedVoiceRequest(true))
                }
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/cv/remove"
        ) {
            StoryUsecase().cleanUpVoice()
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sound/config/open"
        ) {
            // With no current router the push is skipped, yet the reply is still "result_ok"; the
            // same holds for the cache and SNS dialog routes below.
            DencoApplication.currentRouter?.push("webview/soundConfig")
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/cache/dialog/open"
        ) {
            AudioController.playSe(SePlayer.SoundEffect.ClickPrimary)
            DencoApplication.currentRouter?.push("webview/cacheClear")
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/sns/config/open"
        ) {
            AudioController.playSe(SePlayer.SoundEffect.ClickPrimary)
            DencoApplication.currentRouter?.push("webview/snsConnection")
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/post_tweet"
        ) { parameters ->
            val message = parameters["message"]?.firstOrNull()
            // A null or empty message answers "missing_message" and posts nothing. Otherwise the
            // reply is "result_ok" at once, and the post's outcome is shown later through the
            // success or error dialog.
            if (null == message || message.isEmpty()) {
                return@addDispatcher wrapMessage("missing_message")
            }
            requestTweet(
                message,
                onSuccess =
                {
                    showTweetSuccessDialog()
                },
                onFailure = {
                    showTweetErrorDialog(it)
                    Logger.log(it.toString())
                }

            )
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/purchase"
        ) { parameters ->
            val parentActivity = activity ?: throw DencoLifeCycleException()
            val productId = parameters["product_id"]?.firstOrNull()
            val callbackUrl = parameters["callback_url"]?.firstOrNull()
            // Both product_id and callback_url are needed; if either is missing no purchase
            // starts, though the reply is still "result_ok".
            if (null != productId && null != callbackUrl) {
                startPurchase(parentActivity, callbackUrl, productId)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/map/open"
        ) { parameters ->
            val path = parameters["path"]?.firstOrNull()?.let { path ->
                path.encodeURLParameter()
            }?.let {
                "map/$it"
            } ?: "map"
            DencoApplication.currentRouter?.push(path)
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/repro/track"
        ) {
            // 処理なしで登録のみ
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/repro/track_with_property"
        ) {
            // 処理なしで登録のみ
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/repro/profile"
        ) {
            // 処理なしで登録のみ
            return@addDispatcher wrapMessage("result_ok")
        }
        addDispatcher(
            path = "/native/finish_tutorial"
        ) {
            DencoAdvertisementTracker.instance.finishTutorial()
            return@addDispatcher wrapMessage("result_ok")
        }
        // Requires the context to be a MainActivity; finishing it ends the app's main screen, and
        // the page receives "exit_app".
        addDispatcher(
            path = "/native/exit"
        ) {
            (context as MainActivity).finish()
            return@addDispatcher wrapMessage("exit_app")
        }
        addDispatcher(
            path = "/native/purchase/restore"
        ) {
            // Only shows the confirmation dialog; the restore runs when the positive button is
            // pressed. Completion and error both re-enable reloading, while the negative button
            // does neither.
            showRestoreDialog(
                {
                    WebViewUsecase().enableReloadWebView()
                },
                {
                    Logger.log(it.toString())
                    WebViewUsecase().enableReloadWebView()
                }
            )
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/web_view/visible"
        ) {
            // Always reports the web view as visible, with the value as the string "true".
            return@addDispatcher WebViewRpcKVResponse(mapOf("visible_fg" to "true"))
        }

        addDispatcher(
            path = "/native/deeplink_or_browser/open"
        ) { parameters ->
            val deeplinkUrl = parameters["deeplink_url"]?.firstOrNull()
            val browserUrl = parameters["browser_url"]?.firstOrNull()
            // The browser URL is optional and passed with the deep link; a call with no
            // deeplink_url does nothing.
            deeplinkUrl?.let {
                WebViewUsecase().externalUrl(deeplinkUrl, browserUrl)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/open/external_browser"
        ) { parameters ->
            val browserUrl = parameters["url"]?.firstOrNull()
            browserUrl?.let {
                WebViewUsecase().externalUrl(browserUrl, null)
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        addDispatcher(
            path = "/native/load_url_path"
        ) { parameters ->
            val path = parameters["path"]?.firstOrNull()
            path?.let {
                // Only the exact root path "/" re-enables reloading; any other path, or none, is
                // ignored.
                if (it == "/") {
                    WebViewUsecase().enableReloadWebView()
                }
            }
            return@addDispatcher wrapMessage("result_ok")
        }

        // Unregistered paths under /native/ are logged and still answered with "result_ok"; every
        // other path gets null.
        setDefaultDispatcher { url ->
            if (url.encodedPath.startsWith("/native/")) {
                Logger.warn(
                    "Not registered Native RPC handler: $url"
                )
                return@setDefaultDispatcher wrapMessage("result_ok")
            }
            return@setDefaultDispatcher null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records this fragment's class name in the crash keys; onResume records it again in case
        // another screen replaced it meanwhile.
        CrashKeys.setFragment(this.javaClass.name)
    }

    override fun onPause() {
        super.onPause()
        // Stored so that the next onResume can tell the page how long it was in the background.
        pausedAt = DencoDate()
    }

    override fun onResume() {
        CrashKeys.setFragment(this.javaClass.name)
        super.onResume()
        // Sends the pause and resume times as a WebViewRpcResumedRequest script; before the view
        // exists webView is null and nothing is sent.
        val resumed = DencoDate()
        val body = WebViewRpcResumedRequest(pausedAt.toString(), resumed.toString())
        val script = body.toJavascript()
        webView?.evaluateJavascript(script, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.log("")
        val chrome = inflater.inflate(R.layout.fragment_webview, container, false)

        if (true == FeatureFlags.instance.isGeoLocationEnabled()) {
            // 位置情報の更新処理
            GeoLocationUsecase().prepare()
        }

        // A load error loads the bundled error page and hands the exception to panicApp; page
        // start and finish show and hide the loading overlay.
        webViewClient.setListener(object : WebViewListener() {
            override fun onError(e: Exception) {
                webView?.loadUrl("file:///android_asset/html/error.html")
                LifeCycleUsecase().panicApp(e)
            }

            override fun onPageStarted() {
                LoadingUsecase().show()
            }

            override fun onPageFinished() {
                LoadingUsecase().hide()
            }
        })
        // apply yields null if the layout lacks the view, and also assigns that result, so webView
        // stays null in that case. The headers are built once here, at view creation.
        chrome.findViewById<DencoWebView>(R.id.webview_chrome)?.apply {
            setWebViewClient(this@WebViewFragment.webViewClient)
            defaultHeaders = RequestHeaders.buildHeaders()
        }.also {
            webView = it
        }

        // filter { it } passes only true values, so only a start of reloading triggers a load.
        // Offline, the error page is shown and panicApp receives
        // DencoNotConnectedNetWorkException; online, the app entry URL is loaded. Reloading is
        // re-enabled elsewhere, by the "/" load_url_path call or the restore callbacks.
        subscribeReloading {
            WebViewUsecase().runWithReloadDisabled {
                if (!NetworkChecker.isOnline()) {
                    webView?.loadUrl("file:///android_asset/html/error.html")
                    LifeCycleUsecase().panicApp(DencoNotConnectedNetWorkException())
                } else {
                    webView?.loadUrl(AppSession.getInstance().environment.appEntry.toString())
                }
            }
        }

        // Delivers the location requested by /native/checkin; observed on the main thread because
        // WebView calls must run on the UI thread.
        subscribeGeoLocation {
            val body = WebViewRpcCheckinRequest(it)
            val script = body.toJavascript()
            webView?.evaluateJavascript(script, null)
        }

        // distinctUntilChanged drops a deep link equal to the one just before it; each new one
        // reloads the app entry URL with its fragment replaced by the deep-link value.
        subscribeWebDeeplink {
            chrome.findViewById<DencoWebView>(R.id.webview_chrome).loadUrl(
                AppSession.getInstance().environment.appEntry
                    .copy(fragment = it).toString()
            )
        }

        // Each time the view is created, consumes any owned purchases without showing a dialog;
        // completion does nothing and errors are only logged.
        restorePurchases(
            {
            },
            {
                Logger.log(it.toString())
            }
        )

        return chrome
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Passes the result on to permissionsResultHandler, the counterpart of activateLocation
        // used by the check-in handler.
        permissionsResultHandler(
            requestCode,
            permissions,
            grantResults
        )
    }

    private fun showTweetSuccessDialog() {
        val title = getString(R.string.tweet_dialog_title)
        val subtitle = getString(R.string.tweet_dialog_subtitle)
        val body = getString(R.string.tweet_dialog_message_success)
        // The tag keeps the success dialog apart from "errorTweetDialog" used for failures.
        this.showDialog(title, subtitle, body, "completeTweetDialog")
    }

    private fun showDialog(
        title: String,
        subtitle: String,
        message: String,
        tag: String
    ) {
        // The dialog is built inside a lambda, so showDialogIfAddedToActivity decides whether it
        // is created and shown under the given tag.
        this.showDialogIfAddedToActivity(tag) {
            this.buildDialog(
                title,
                subtitle,
                message
            )
        }
    }

    private fun buildDialog(
        title: String,
        subtitle: String,
        body: String
    ): CommonDialogFragment {
        // The dialog has only text; no button text or listener is set, unlike the restore dialog.
        return CommonDialogFragment.Builder.create {
            it.setTitle(title)
            it.setSubtitle(subtitle)
            it.setBody(body)
        }
    }

    private fun showRestoreDialog(
        onConfirm: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        this.showDialogIfAddedToActivity(
            "purchaseRestoreDialog"
        ) {
            this.buildRestoreDialog(
                onConfirm,
                onError
            )
        }
    }

    private fun buildRestoreDialog(
        onConfirm: () -> Unit,
        onError: (Throwable) -> Unit
    ): CommonDialogFragment {
        // Only a positive button text is set, while the listener below also defines an empty
        // negative action.
        val builder = CommonDialogFragment.Builder()
            .setTitle(getString(R.string.purchase_dialog_title))
            .setSubtitle(getString(R.string.purchase_dialog_subtitle))
            .setBody(getString(R.string.restore_dialog_message))
            .setPositiveText(getString(R.string.restore_dialog_positive_btn))
        // OKボタンが押された時には、全購入済みを消化する
        builder.setListener(object : DialogClickListener() {
            override fun onPositiveClick() {
                // Reuses the same consumption path that onCreateView runs silently, here with the
                // caller's callbacks.
                restorePurchases(onConfirm, onError)
            }

            override fun onNegativeClick() {}
        })
        return builder.build()
    }

    private fun restorePurchases(
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The cast requires the fragment to be attached to an Activity; the returned subscription
        // is not kept in disposables.
        val ctx = context as Activity
        DencoBillingClient(ctx)
            .consumeOwnedPurchases()
            .subscribe(ActionErrorObserver(onComplete, onError))
    }

    /**
     * Adapts a pair of lambdas to a Completable observer, calling exactly one of them: onComplete
     * on success or onError with the failure.
     */
    private class ActionErrorObserver(
        val onCompleteAction: () -> Unit,
        val onErrorAction: (Throwable) -> Unit
    ) : DisposableCompletableObserver() {
        override fun onError(e: Throwable) {
            onErrorAction.invoke(e)
        }

        override fun onComplete() {
            onCompleteAction.invoke()
        }
    }

    /**
     * Route changes reach this fragment as a Component; only Fragment components that are also
     * DialogFragments are shown, tagged with the route path, and a null path becomes the tag
     * "null".
     */
    override fun onEnter(
        path: String?,
        component: Component?,
        params: Map<String, String>?
    ) {
        Logger.log("$path")
        // Non-fragment components and plain fragments are ignored here.
        if (component !is Fragment) return
        if (component is DialogFragment) {
            showDialogIfAddedToActivity(
                path.toString()
            ) {
                component
            }
        }
    }

    override fun onLeave(path: String?, component: Component?) { }

    /**
     * Emissions are moved to the main thread before the callback, since the callback loads URLs
     * into the web view.
     */
    private fun subscribeReloading(callback: ((Boolean) -> Unit)?) {
        ServiceLocator.systemState
            .isReloading
            .observable
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it }
            .subscribe { callback?.invoke(it) }
            .addTo(this.disposables)
    }

    private fun subscribeWebDeeplink(callback: ((String) -> Unit)?) {
        // Unlike the other two streams this one has no observeOn, so the callback runs on whatever
        // thread emits the deep link.
        ServiceLocator.systemState
            .webDeeplink
            .observable
            .distinctUntilChanged()
            .subscribe { callback?.invoke(it) }
            .addTo(this.disposables)
    }

    private fun subscribeGeoLocation(callback: ((LocationEntity) -> Unit)?) {
        ServiceLocator.checkedLocationState
            .checkedLocation
            .observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { callback?.invoke(it) }
            .addTo(this.disposables)
    }

    private fun requestTweet(
        message: String,
        onSuccess: () -> Unit,
        onFailure: (TweetFailedException) -> Unit
    ) {
        // The credentials are read with FileUtils.readSecret from string resources using
        // DigestSigner.digestKey. Because also runs its block first, the credentials and both
        // callbacks are set before postTweet starts.
        TwitterShareUsecase().also { usecase ->
            val consumerKey =
                FileUtils.readSecret(
                    getString(R.string.twitter_consumer_key),
                    DigestSigner.digestKey
                )
            val consumerSecretKey =
                FileUtils.readSecret(
                    getString(R.string.twitter_consumer_secret_key),
                    DigestSigner.digestKey
                )
            usecase.setCredentials(consumerKey, consumerSecretKey)
            usecase.setOnSuccess { onSuccess() }
            usecase.setOnFailure { onFailure(it) }
        }.postTweet(message)
    }

    private fun showTweetErrorDialog(exception: TweetFailedException) {
        val title = getString(R.string.tweet_dialog_title)
        val subtitle = getString(R.string.tweet_dialog_subtitle)
        // Error code 187 selects the duplicate-post message, and any other code the generic
        // failure message.
        val message = if (187 == exception.code) {
            getString(R.string.tweet_dialog_message_post_duplicate)
        } else {
            getString(R.string.tweet_dialog_message_failure)
        }
        this.showDialog(title, subtitle, message, "errorTweetDialog")
    }

    private fun startPurchase(
        activity: FragmentActivity,
        callbackUrl: String,
        productId: String
    ) {
        // onStarted shows the loading overlay. onFinished hides it, tells the page through a
        // WebViewRpcPaymentRequest script with the callback URL, and shows the success dialog.
        // onError hides it and shows the matching error dialog.
        val callback = object : BillingListener() {
            override fun onStarted() {
                LoadingUsecase().show()
            }

            override fun onFinished() {
                LoadingUsecase().hide()
                Logger.log("")
                val body = WebViewRpcPaymentRequest(callbackUrl)
                val script = body.toJavascript()
                webView?.evaluateJavascript(script, null)

                val title = getString(R.string.purchase_dialog_title)
                val subtitle = getString(R.string.purchase_dialog_subtitle)
                val message = (getString(R.string.purchase_dialog_message_success))
                this@WebViewFragment.showDialog(title, subtitle, message, "completePurchaseDialog")
            }

            override fun onError(e: Throwable) {
                LoadingUsecase().hide()
                showPurchaseErrorDialog(e)
            }
        }

        // Failures of the query Completable also go to showPurchaseErrorDialog, after being
        // logged.
        DencoBillingClient(
            activity,
            callback
        ).queryPurchaseFlow(
            productId
        ).subscribe(object : DisposableCompletableObserver() {
            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
                Logger.log(e.toString())
                showPurchaseErrorDialog(e)
            }
        })
    }

    private fun showPurchaseErrorDialog(e: Throwable) {
        // Each exception type maps to its own message and dialog tag. Some messages append
        // e.message, so a null message shows up as the text "null". A user cancel uses the normal
        // purchase title instead of the failure title, and any unmatched type falls back to the
        // generic failure dialog.
        when (e) {
            is BillingViewConnectionFailedException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message =
                    getString(R.string.purchase_dialog_message_connection_failure) + e.message
                showDialog(title, subtitle, message, "connectionFailurePurchaseErrorDialog")
            }
            is BillingViewSkuDetailsAsyncFailedException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_cannot_get_sku_details) + e.message
                showDialog(title, subtitle, message, "cannotGetSkuDetailsPurchaseErrorDialog")
            }
            is BillingViewCanNotLaunchBillingFlow -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_cannot_launch_billing_flow)
                showDialog(title, subtitle, message, "cannotLaunchBillingFlowPurchaseErrorDialog")
            }
            is BillingViewConsumeFailedException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_consume_failed) + e.message
                showDialog(title, subtitle, message, "consumeFailedPurchaseErrorDialog")
            }
            is DencoPurchaseExistNotConsumedItemsException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_exist_not_consume_item)
                showDialog(title, subtitle, message, "existNotConsumeItemPurchaseErrorDialog")
            }
            is DencoPurchaseUpdatedResultNotOkException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_purchases_updated_result_not_ok) + e.message
                showDialog(title, subtitle, message, "purchasesUpdatedResultNotOkPurchaseErrorDialog")
            }
            is DencoPurchaseStatusNotPurchasedException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_status_not_purchased)
                showDialog(title, subtitle, message, "statusNotPurchasedPurchaseErrorDialog")
            }
            is DencoPurchaseUpdatedUserCanceledException -> {
                val title = getString(R.string.purchase_dialog_title)
                val subtitle = getString(R.string.purchase_dialog_subtitle)
                val message = getString(R.string.purchase_dialog_message_user_canceled)
                showDialog(title, subtitle, message, "userCanceledPurchaseErrorDialog")
            }
            is DencoPurchaseServerResultNotOkException -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_server_result_not_ok)
                showDialog(title, subtitle, message, "serverResultNotOkPurchaseErrorDialog")
            }
            else -> {
                val title = getString(R.string.purchase_dialog_title_failure)
                val subtitle = getString(R.string.purchase_dialog_subtitle_failure)
                val message = getString(R.string.purchase_dialog_message_failure)
                showDialog(title, subtitle, message, "purchaseErrorDialog")
            }
        }
    }
}
