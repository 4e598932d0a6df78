/*
 * Offers a cache clear in a dialog, throttling the clear button so a quick burst of taps clears
 * only once. Clearing wipes the cache through CacheCleaner, then either calls enableReloadWebView
 * or shows a centred toast, depending on the webViewEnabled flag. Whenever the fragment is
 * destroyed, whichever button was used, the current router is sent to "/webview" or "/top" by the
 * same flag.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.torsania.DencoApplication
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer
import com.torsania.di.ServiceLocator
import com.torsania.external.view.CacheClearView
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.CacheCleaner
import com.torsania.util.crash.CrashKeys
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import jp.dorravel.loc.torsania.R
import java.util.concurrent.TimeUnit

class CacheClearDialogFragment: DialogFragment(), me.eltetec.korouter.Component {
    private val disposables = CompositeDisposable()
    private fun clearCache() {
        // Skips CacheCleaner when no context is attached, but still runs the flag branch below.
        context?.also { CacheCleaner.clearCache(it) }
        if (ServiceLocator.systemState.webViewEnabled.value) {
            WebViewUsecase().enableReloadWebView()
        } else {
            Toast.makeText(context, R.string.dialog_clear_cache_cleared_message, Toast.LENGTH_SHORT)
                    .apply { setGravity(Gravity.CENTER, 0, 0) }
                    .show()
        }
    }

    override fun onDestroy() {
        CrashKeys.setDialogFragment(null)
        // Runs after the close button too, so closing without clearing still switches the route.
        DencoApplication.currentRouter?.replace(if (ServiceLocator.systemState.webViewEnabled.value) "/webview" else "/top")
        disposables.clear()
        super.onDestroy()
    }

    override fun onResume() {
        CrashKeys.setDialogFragment(tag)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setDialogFragment(tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw DencoLifeCycleException()
        // The layout's root must be a CacheClearView, or this cast throws.
        val view = activity.layoutInflater.inflate(R.layout.view_cache_clear_dialog, null) as CacheClearView
        // Only the first tap in each 800 ms window passes; e.g. taps at 0, 300 and 900 ms clear
        // twice, at 0 and 900.
        view.clickClearButtonObservable.throttleFirst(800, TimeUnit.MILLISECONDS).subscribe {
            AudioController.playSe(SePlayer.SoundEffect.ClickPrimary)
            clearCache()
            dialog?.dismiss()
        }.addTo(disposables)
        // The close button has no throttle; repeated taps just dismiss again.
        view.clickCloseButtonObservable.subscribe {
            AudioController.playSe(SePlayer.SoundEffect.ClickNegative)
            dialog?.dismiss()
        }.addTo(disposables)

        val dialog = Dialog(activity)
        dialog.setContentView(view)
        return dialog
    }

    /**
     * The router callbacks are left empty.
     */
    override fun onLeave(path: String?, component: me.eltetec.korouter.Component?) {}
    override fun onEnter(path: String?, component: me.eltetec.korouter.Component?, params: Map<String, String>?) {}
}
