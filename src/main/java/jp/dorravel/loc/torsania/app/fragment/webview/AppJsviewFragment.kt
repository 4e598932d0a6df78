/*
 * Hosts the app's web view in a fragment and ties its page-load callbacks to a progress bar, an
 * error dialog and a one-time setup that runs when the first page finishes loading. When a page
 * fails to load, it remembers the last URL that was not the error page. It then posts a dialog
 * through EventBus and switches to a local error page. A retry button is offered until a counter
 * reaches AppConfig.maxRetryCount. The lifecycle hooks pause and resume the web view timers, the
 * background animation and the sound, and send the pause and resume times to the page through
 * notificationToJS. The first finished load sets Repro user-profile values, fetches the SNS
 * connection state and registers the FCM token.
 */
package jp.dorravel.loc.torsania.app.fragment.webview

import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.toolbox.StringRequest
import com.google.gson.JsonObject

import de.greenrobot.event.EventBus

import io.repro.android.Repro

import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AppConfig.SettingsHolder
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.model.rootdetector.RootDetectorModel
import jp.dorravel.loc.torsania.app.util.SoundPlayer
import jp.dorravel.loc.torsania.app.util.TimeChecker
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel
import jp.dorravel.loc.torsania.app.view.background.AppBgView
import jp.dorravel.loc.torsania.app.webkit.AppJsView
import jp.dorravel.loc.torsania.app.webkit.client.ProjectHeader
import jp.dorravel.loc.torsania.app.webkit.webview.JsView
import jp.dorravel.loc.torsania.app.webkit.webview.JsViewClientListener

import org.json.JSONException
import org.json.JSONObject

class AppJsviewFragment : AppWebVeiwFragment(), AppJsView.AppJsViewListener {

    /**
     * Counts the calls to showErrorDialog. It is compared with AppConfig.maxRetryCount to decide
     * whether the dialog still offers a retry button.
     */
    private var tryRequestApiCount: Int = 0
    /**
     * The URL that the retry button reloads. It is replaced by the web view's current URL only
     * when that URL is not ERROR_PAGE_URL, so a retry from the error page returns to the last real
     * page.
     */
    private var reloadUrl: String = ERROR_PAGE_URL
    /**
     * Set when clearCache cannot reach the view. onViewCreated then performs the cache clear and
     * resets the flag.
     */
    private var isClearCache: Boolean = false

    companion object {
        fun newInstance(): AppJsviewFragment {
            return AppJsviewFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.layout_jsviewfragment, container, false)
    }

    /**
     * The view starts hidden, with the progress bar gone and mIsFirstLoad set. The first
     * onPageLoadFinish after each view creation therefore runs the one-time profile and token
     * setup.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        showRootedInfo()

        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        mIsFirstLoad = true
        mIsPageLoading = false
        hideView()

        // Runs a cache clear that was requested while the view was unavailable. The reload that
        // was asked for at that time is not repeated here.
        if (isClearCache) {
            view.findViewById<AppJsView>(R.id.appjsview).clearCache(true)
            isClearCache = false
        }

        // Listeners
        view.findViewById<AppJsView>(R.id.appjsview).setListener(this)
        view.findViewById<AppJsView>(R.id.appjsview)
            .jsViewClientListener
            .addOnPageLoadListener(object : JsViewClientListener.PageLoadListener {
                override fun onStatusLoadStart(url: String) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStatusLoadStart %s", url)
                }

                override fun onStatusLoadFinish(url: String) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStatusLoadFinish %s", url)
                }

                override fun onPageLoadStart(url: String) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadStart %s", url)
                    mIsPageLoading = true
                    // The progress bar is shown only while the web view is visible. If the view
                    // becomes visible mid-load, onSetJsViewVisibility shows it then, using
                    // mIsPageLoading.
                    if (view.findViewById<AppJsView>(R.id.appjsview).visibility == View.VISIBLE) {
                        showProgress()
                    }
                }

                override fun onPageLoadFinish(url: String, jsview: JsView) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadFinish %s", url)
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showView & hideProgress")
                    mIsPageLoading = false
                    hideProgress()
                    if (mIsFirstLoad) {
                        // The flag is cleared before the setup runs, so setupReproProfile and
                        // registerFcmToken run once per view creation even when later loads
                        // finish.
                        mIsFirstLoad = false
                        setupReproProfile()
                        registerFcmToken(requireContext())
                    }
                }

                override fun onPageLoadProgress(url: String, jsview: JsView, progress: Int) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadProgress %s", url)
                }
            })

        view.findViewById<AppJsView>(R.id.appjsview)
            .jsViewClientListener
            .setOnPageNotFoundListener(object : JsViewClientListener.PageNotFoundListener {
                // Every reported load error goes through showErrorDialog, which also switches the
                // web view to the error page.
                override fun onPageNotFound(view: WebView?, errorCode: Int, description: String, failingUrl: String?): Boolean {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] page not found error %d %s %s", errorCode, description, failingUrl)
                    showErrorDialog()
                    return false
                }
            })
    }

    /**
     * Copies the result of RootDetectorModel.isRooting into AppConfig.isRooted, where other code
     * can read it.
     */
    private fun setRootedInfo() {
        AppConfig.isRooted = RootDetectorModel.isRooting
    }

    private fun showRootedInfo() {
        setRootedInfo()

        // The toast is shown only in debug configuration. The root state is recorded in every
        // build.
        if (AppConfig.isDebug())
            Toast.makeText(activity, "dev rooted : " + AppConfig.isRooted, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()

        /**
         * WebViewを再開させる
         */
        view!!.findViewById<AppJsView>(R.id.appjsview).onResume()
        view!!.findViewById<AppJsView>(R.id.appjsview).resumeTimers()

        // JSに一時停止時間と再開時間を通知する
        val param = JsonObject()
        val context = requireContext()
        // Integer division turns millisecond times into whole seconds, dropping the remainder; for
        // example 5,432 ms becomes 5.
        param.addProperty("paused_at", TimeChecker(context).paused_at.time / 1000)
        param.addProperty("resumed_at", TimeChecker(context).resumed_at.time / 1000)
        // The page receives this as emit('resume', {"paused_at":…,"resumed_at":…}).
        notificationToJS("resume", param.toString())

        startBgAnimation()
        SoundPlayer.resume()

        // The paused time is read above, before setDate runs again here. Swapping the order would
        // change what is sent as paused_at.
        TimeChecker(context).setDate()
    }

    override fun onPause() {
        // webviewのタイマーを停止させる
        view!!.findViewById<AppJsView>(R.id.appjsview).pauseTimers()
        val context = requireContext()
        TimeChecker(context).setDate()

        /**
         * WebViewを一時停止させる
         */
        view!!.findViewById<AppJsView>(R.id.appjsview).onPause()
        SoundPlayer.pause()

        stopBgAnimation()
        super.onPause()
    }

    fun startBgAnimation() {
        view!!.findViewById<AppBgView>(R.id.appbgview).startAnimations()
    }

    fun stopBgAnimation() {
        view!!.findViewById<AppBgView>(R.id.appbgview).stopAnimations()
    }

    /**
     * A URL whose path is empty or "/" and that has no # fragment gets __t set to the current time
     * in milliseconds, which makes each such load a distinct URL. A URL with a longer path, a URL
     * with a fragment, and the file: error page all pass through unchanged.
     */
    override fun loadJsView(url: String) {
        var baseUrl = url
        val uri = Uri.parse(baseUrl)
        if (isWebViewTimestampUrl(baseUrl) &&
            uri.fragment == null
        ) {
            val newUriBuilder = uri.buildUpon()
            newUriBuilder.appendQueryParameter("__t", "${Date().time}")
            baseUrl = newUriBuilder.build().toString()
        }
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadJsView : %s",baseUrl)
        view!!.findViewById<AppJsView>(R.id.appjsview).loadUrl(baseUrl)
    }

    private fun showErrorDialog() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showErrorDialog")
        // The error page's own URL is never stored, so repeated failures keep pointing retry at
        // the last real page.
        if (ERROR_PAGE_URL != view!!.findViewById<AppJsView>(R.id.appjsview).getUrl()) {
            reloadUrl = view!!.findViewById<AppJsView>(R.id.appjsview).getUrl()
        }
        // tryRequestApiCount goes up once per error and is never reset here. Once it reaches
        // AppConfig.maxRetryCount, the dialog offers only the finish button.
        if (tryRequestApiCount < AppConfig.maxRetryCount) {
            // Below the limit, the dialog offers two buttons: finish closes the activity and retry
            // loads reloadUrl through loadJsView. The timestamp rule is applied again on retry.
            EventBus.getDefault()
                .post(
                        AlertDialogEvent(
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_TITLE),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_RETRY), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                WeakReference<FragmentActivity?>(activity).get()!!.finish()
                            }
                        }, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                loadJsView(reloadUrl)
                            }
                        }
                    )
                )
        } else {
            // At or past the limit, the retry label and listener are null, so only the finish
            // button is passed.
            EventBus.getDefault().post(
                    AlertDialogEvent(
                            Config.getStrings(
                                ConfigStrings.COMMUNICATION_ERROR_TITLE),
                            Config.getStrings(
                                ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                            Config.getStrings(
                                ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                            null, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            WeakReference<FragmentActivity?>(activity).get()!!.finish()

                        }
                    },
                            null
                    )
            )
        }

        // The error page is loaded after the dialog is posted. The counter then increases, so with
        // a limit of 3 the first three errors offer retry (counts 0, 1 and 2) and the fourth
        // offers only finish.
        loadJsView(ERROR_PAGE_URL)
        tryRequestApiCount++
    }

    /**
     * Makes the root layout visible and sends the page a showWebView event with an empty object.
     */
    override fun showView() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showView")
        view!!.findViewById<RelativeLayout>(R.id.root_view).visibility = View.VISIBLE
        this.notificationToJS("showWebView", "{}")
    }

    fun hideView() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideView")
        view!!.findViewById<RelativeLayout>(R.id.root_view).setVisibility(View.GONE)
    }

    override fun showProgress() {
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Returns true only for a non-null URL whose parsed path is null, empty or "/". For a null URL
     * it returns false.
     */
    private fun isWebViewTimestampUrl(url: String?): Boolean {
        var isTimestampUrl = false
        if (url != null) {
            val baseUri = Uri.parse(url)
            if (baseUri.path == null || baseUri.path == ""
                || baseUri.path == "/"
            ) {
                isTimestampUrl = true
            }
        }
        return isTimestampUrl
    }

    override fun loadUnHashFragmentedPath(url: String) {
        view!!.findViewById<AppJsView>(R.id.appjsview).loadUnHashFragmentedPath(url)
    }

    /**
     * Builds a javascript: URL that calls emit. The type is placed inside single quotes, while
     * param is inserted as raw script text, so callers pass JSON or another valid expression. An
     * empty type sends nothing.
     */
    override fun notificationToJS(type: String, param: String) {
        AppLog.logd(AppLogChannel.DEBUG, "フロントへの通知 : $type:$param")
        if (TextUtils.isEmpty(type)) {
            return
        }
        view!!.findViewById<AppJsView>(R.id.appjsview).loadUrl("javascript:emit('$type',$param)")
    }

    /**
     * When the view is not available, view!! throws NullPointerException. The catch then records
     * the clear so that onViewCreated can perform it. The reload is not deferred.
     */
    override fun clearCache(isReload: Boolean) {
        try {
            view!!.findViewById<AppJsView>(R.id.appjsview).clearCache(true)
            if (isReload) {
                view!!.findViewById<AppJsView>(R.id.appjsview).reloadIndexUrl()
            }
        } catch (e: NullPointerException) {
            isClearCache = true
        }
    }

    /**
     * Sets fixed OS and app fields and a sound flag of 1 or 0 in the Repro profile. os_id is added
     * only when the device id is non-empty. The method then starts the SNS connection fetch.
     */
    private fun setupReproProfile() {
        // repro
        Repro.setStringUserProfile("os_version", Build.VERSION.RELEASE)
        Repro.setStringUserProfile("app_version", "1.4.7")
        Repro.setStringUserProfile("os", "Android")
        Repro.setIntUserProfile(
            "sound_enabled_fg",
            if (SettingsHolder.getSettings().isSoundEnabled()) 1 else 0
        )
        val deviceId = DeviceIdProvider(context).getUserRid()
        if (deviceId.length != 0) {
            Repro.setStringUserProfile("os_id", deviceId)
        }

        fetchSnsConnection()
    }

    /**
     * Sends a GET to INDEX_URL plus /api/bonds/sns_connection and reads
     * contents.twitter.connected_fg as a boolean, which it stores in Repro as 1 or 0. Malformed
     * JSON and network errors are only logged.
     */
    private fun fetchSnsConnection() {
        val api = AppConfig.getString("INDEX_URL")!! + "/api/bonds/sns_connection"
        val getRequest = object : StringRequest(com.android.volley.Request.Method.GET, api,
            com.android.volley.Response.Listener { response ->
                try {
                    val isConnectTwitter = JSONObject(response)
                        .getJSONObject("contents")
                        .getJSONObject("twitter")
                        .getBoolean("connected_fg")
                    Repro.setIntUserProfile("twitter_connected_fg", if (isConnectTwitter) 1 else 0)
                } catch (e: JSONException) {
                    AppLog.logd(AppLogChannel.DEBUG, "JsonException -> $e")
                }
            },
            com.android.volley.Response.ErrorListener { error ->
                AppLog.logd(AppLogChannel.DEBUG, "[TEST] response error response : $error")
            }) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val authInfo = AuthInfo.load(context)
                authInfo.update()
                authInfo.save()
                val params = HashMap<String, String>()
                return ProjectHeader.addAuthorizeHeaders(params, authInfo, context)
            }
        }

        NetworkQueue.add(getRequest)
    }

    /**
     * GONE hides the progress bar. VISIBLE shows it only while a page is loading. Any other value
     * changes nothing.
     */
    override fun onSetJsViewVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            hideProgress()
        }
        if (mIsPageLoading && visibility == View.VISIBLE) {
            showProgress()
        }
    }
}
