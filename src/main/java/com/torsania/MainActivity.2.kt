package com.torsania

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.adapter.presenter.CommunicationErrorDialogFragment
import com.torsania.adapter.presenter.DialogClickListener
import com.torsania.audio.AudioController
import com.torsania.usecase.cases.CacheClearUseCase
import com.torsania.util.Logger
import com.torsania.util.RunState
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity()
{
    /**
     * Opens the first URL in an external viewer. If no activity can handle it, tries the fallback
     * URL once. Both failures are only logged and never escape accept().
     */
    private class UrlOpener(private val activity: MainActivity) : Consumer<Pair<String, String?>>
    {
        override fun accept(urls: Pair<String, String?>)
        {
            val (url, fallbackUrl) = urls
            try
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            }
            catch (e: ActivityNotFoundException)
            {
                Logger.logError(e)
                // A null fallback means a failed first URL ends with just the log entry.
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
            // Reporting happens at once, even if the activity is never resumed and the dialog
            // never appears.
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

    private class GooglePlayUpdateDialogBuilder(private val activity: MainActivity) : (CommonDialogFragment.Builder) -> Unit
    {
        override fun invoke(builder: CommonDialogFragment.Builder)
        {
            with(builder) {
                setSubtitle(activity.getString(R.string.error_dialog_subtitle))
                setTitle(activity.getString(R.string.error_dialog_title))
                setBody(activity.getString(R.string.error_need_google_play_service_update))
                // Only the buttons can close this dialog. Negative finishes the activity and
                // positive leaves it open.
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

    /**
     * This is an inner class because it calls getString and finish on the enclosing activity
     * directly.
     */
    private inner class FailedDialogRunnable : Runnable
    {
        override fun run()
        {
            CommonDialogFragment.Builder.create {
                setTitle(getString(R.string.error_dialog_title))
                setSubtitle(getString(R.string.error_dialog_subtitle))
                setBody(getString(R.string.launch_error_app_dialog_body))
                setNegativeText(getString(R.string.launch_error_app_negative_btn_text))
                setCancelableOnTouchOutside(false)
                // With back press blocked and outside touches ignored, the buttons are the only
                // way out. The negative one finishes the activity.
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
            }.run {
                show(
                    this@MainActivity.supportFragmentManager,
                    "dencoApplicationFailedDialog"
                )
            }
        }
    }

    /**
     * Any dialog using this listener ends the activity when it is cancelled, not only when a
     * button is pressed.
     */
    private class FinishOnCancelListener(private val activity: MainActivity) : DialogInterface.OnCancelListener
    {
        override fun onCancel(di: DialogInterface)
        {
            activity.finish()
        }
    }

    private class FinishAppDialogBuilder(private val activity: MainActivity) : (CommonDialogFragment.Builder) -> Unit
    {
        override fun invoke(builder: CommonDialogFragment.Builder)
        {
            with(builder) {
                setSubtitle(activity.getString(R.string.finish_app_dialog_subtitle))
                setTitle(activity.getString(R.string.finish_app_dialog_title))
                setBody(activity.getString(R.string.finish_app_dialog_body))
                setPositiveText(activity.getString(R.string.finish_app_positive_btn_text))
                setNegativeText(activity.getString(R.string.finish_app_negative_btn_text))
                // Here positive finishes the activity and negative dismisses the dialog without
                // side effects.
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

    private object VolumeConsumer : Consumer<Float>
    {
        override fun accept(effect: Float)
        {
            AudioController.setBgmVolume(effect)
        }
    }

    private object MusicVolumeConsumer : Consumer<Float>
    {
        override fun accept(effect: Float)
        {
            AudioController.setSeVolume(effect)
        }
    }

    private object EffectVolumeConsumer : Consumer<Float>
    {
        override fun accept(effect: Float)
        {
            AudioController.setVoiceVolume(effect)
        }
    }

    private object MuteConsumer : Consumer<Boolean>
    {
        override fun accept(aBoolean: Boolean)
        {
            AudioController.setMute(aBoolean)
        }
    }

    /**
     * True only for RUNNING. Every other state maps to false.
     */
    private object RunningStateFilter : Function<RunState, Boolean>
    {
        override fun apply(it: RunState): Boolean
        {
            return it == RunState.RUNNING
        }
    }

    private object PlayingToggleConsumer : Consumer<Boolean>
    {
        override fun accept(aBoolean: Boolean)
        {
            // True stops playback only. False releases everything.
            if (aBoolean)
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
     * Any error stops all audio. The throwable itself is neither logged nor rethrown.
     */
    private object ErrorStopConsumer : Consumer<Throwable>
    {
        override fun accept(throwable: Throwable)
        {
            AudioController.stopAll()
        }
    }

    private object StopAction : Action
    {
        override fun run()
        {
            AudioController.stopAll()
        }
    }

    private fun startNewGameWithTwitterConnection(connectionId: String) {
        lifecycleScope.launch {
            // The completion callback is empty, so the only follow-up is the navigation below.
            CacheClearUseCase().startConnectionForNewUser(connectionId) {
            }
            // When router is null, navigation is skipped without any error.
            DencoApplication.currentRouter?.push("webview")
        }
    }

    private fun startTwitterConnection(connectionId: String)
    {
        lifecycleScope.launch {
            CacheClearUseCase().startConnectionForExistingUser(connectionId) {
                // The two overwrite checks are independent, so both overwrite steps can run for
                // one connection.
                if (shouldOverwriteDencoAccount()) {
                    hasSavedAccount(this)
                }
                if (shouldOverwriteTwitterAccount()) {
                    observeStores(this)
                }
                // A cancelled connection is neither committed nor reported
                if (isCancelled()) {
                    return@startConnectionForExistingUser
                }
                // The commit happens only after any overwrite steps and only when the connection
                // was not cancelled. The success dialog follows the commit.
                commitConnectionForExistingUser()
                showSnsConnectionSuccessDialog()
            }
            // This navigation runs even when the connection was cancelled, because the early
            // return only leaves the callback.
            DencoApplication.currentRouter?.push("webview")
        }
    }
}
