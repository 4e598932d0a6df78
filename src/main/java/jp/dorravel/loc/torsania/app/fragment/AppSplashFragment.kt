/*
 * Runs the splash step: each resume asks ApiLoader to load the maintenance and Play Store version
 * endpoints and checks free storage, and the loader reports back through onEndDownload. On success
 * it waits 1.5 seconds, then opens the new-game fragment or the start-game fragment, depending on
 * whether DeviceIdProvider returns a user id. On failure it posts an error dialog over EventBus,
 * and that dialog's Retry swaps in a fresh loader. onPause drops a pending switch and onDestroy
 * cancels the loader. tryRequestApiCount is only ever incremented, so it limits retries for the
 * whole life of the fragment.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import de.greenrobot.event.EventBus

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider
import jp.dorravel.loc.torsania.app.model.api.ApiLoadListener
import jp.dorravel.loc.torsania.app.model.api.ApiLoader
import jp.dorravel.loc.torsania.app.util.cache.CacheManager
import jp.dorravel.loc.torsania.app.util.LivedActivityRunnable

class AppSplashFragment : AppBaseFragment(), ApiLoadListener {

    /**
     * Counts the error dialogs shown so far. While it is below AppConfig.maxRetryCount the
     * dialog offers Retry. After that, only Finish. With a maximum of 3, failures 1 to 3 offer
     * Retry and the 4th does not.
     */
    private var tryRequestApiCount = 0
    /**
     * Both URLs are built once, when the fragment is constructed, so AppConfig must already hold
     * INDEX_URL by then; the whole array goes to every load call.
     */
    private val API_PATHS = arrayOf(
            AppConfig.getString("INDEX_URL") +
                    "/api/maintenance",
            AppConfig.getString("INDEX_URL") +
                    "/api/versions" +
                    "/play_store")
    /**
     * A Handler created with no arguments binds to the looper of the constructing thread. Its
     * queue holds only the delayed transition, which lets onPause clear everything with a null
     * token.
     */
    private val handler = Handler()

    /**
     * This is a var because retryRequestApis replaces the instance instead of reusing the
     * cancelled one.
     */
    private var apiLoader = ApiLoader()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The listener is set here only for the first loader; retryRequestApis registers it again
        // on each replacement.
        apiLoader.setListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.layout_splash_fragment, container, false)
    }

    /**
     * The 1500 ms delay keeps the splash visible for at least that long after a successful load.
     * Posting through the handler lets onPause cancel the switch before it fires.
     */
    private fun replaceStartGameFragment() {

        handler.postDelayed(object : LivedActivityRunnable(activity) {
            override fun runOnLivedActivity() {
                // If the activity held by the runnable is already gone, it returns without
                // switching fragments.
                val liveActivity = activity?.get() ?: return
                val userRid = DeviceIdProvider(liveActivity.applicationContext).getUserRid()

                // TextUtils.isEmpty treats both null and "" as empty, so a missing id and a blank
                // id both lead to the new-game screen.
                if (TextUtils.isEmpty(userRid)) {
                    startFragment(fragmentManager, AppStartNewGameFragment::class.java)
                } else {
                    startFragment(fragmentManager, AppStartGameFragment::class.java)
                }
            }
        }, 1500)
    }

    /**
     * The load runs again on every resume, so coming back from the background re-requests both
     * endpoints and schedules a new switch after success.
     */
    override fun onResume() {
        super.onResume()

        // APIコール
        apiLoader.load(API_PATHS)

        // 空き容量チェック
        val chkStorageSpace = CacheManager()
        chkStorageSpace.checkStorageSpace(context)
    }

    /**
     * This cancels a transition that was scheduled but has not run yet, so no fragment switch
     * happens while paused; the next onResume reloads and schedules again.
     */
    override fun onPause() {
        super.onPause()
        //  遷移予約をキャンセル
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        // APIコールの停止
        apiLoader.cancel()
        super.onDestroy()
    }

    /**
     * isError true shows the error dialog; false starts the delayed switch.
     */
    override fun onEndDownload(isError: Boolean) {
        if (isError) {
            showCommunicationErrorDialog()
        } else {
            replaceStartGameFragment()
        }
    }

    /**
     * The counter goes up after the event is posted, so the check sees the number of failures
     * before this one. The second branch passes null for the second button's title and listener,
     * so only Finish is offered; Finish ends the host activity.
     */
    fun showCommunicationErrorDialog() {
        if (tryRequestApiCount < AppConfig.maxRetryCount) {
            EventBus.getDefault().post(
                    AlertDialogEvent(
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_TITLE),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_RETRY),
                            DialogInterface.OnClickListener { _, _ ->
                                WeakReference(activity).get()!!.finish()
                            },
                            DialogInterface.OnClickListener { _, _ ->
                                retryRequestApis()
                            }
                    )
            )
        } else {
            EventBus.getDefault().post(
                    AlertDialogEvent(
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_TITLE),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                            Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                            null,
                            DialogInterface.OnClickListener { _, _ ->
                                WeakReference(activity).get()!!.finish()
                            },
                            null
                    )
            )
        }
        tryRequestApiCount++
    }

    /**
     * The current loader is cancelled and a new one is built; the new instance needs setListener
     * before load so its result reaches onEndDownload. The failure counter is not reset here.
     */
    fun retryRequestApis() {
        apiLoader.cancel()
        apiLoader = ApiLoader()
        apiLoader.setListener(this)
        apiLoader.load(API_PATHS)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): AppSplashFragment {
            return AppSplashFragment()
        }
    }
}
