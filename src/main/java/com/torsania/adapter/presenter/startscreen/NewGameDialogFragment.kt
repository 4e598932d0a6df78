/*
 * Builds the new-game dialog with three buttons, each throttled to one tap per 3000 ms. The
 * agreement button plays a click sound and opens the agreement dialog. The normal start button
 * plays the start sound, blocks until TopUsecase.startGame finishes, pushes the webview route and
 * dismisses. The transfer button moves to an io thread, asks for a Twitter authorization URL built
 * from the decoded consumer key pair, then, back on the main thread, opens that URL in an external
 * viewer and dismisses; errors go to Logger.logError. All three subscriptions share one
 * CompositeDisposable, which is cleared in onDetach.
 */
package com.torsania.adapter.presenter.startscreen

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import com.torsania.DencoApplication
import com.torsania.adapter.presenter.AgreementDialogFragment
import com.torsania.adapter.presenter.DencoLifeCycleException
import com.torsania.adapter.presenter.showDialogIfAddedToActivity
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer.SoundEffect
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.usecase.cases.TopUsecase
import com.torsania.usecase.cases.TwitterConnectionUsecase
import com.torsania.util.FileUtils
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import com.torsania.util.DigestSigner
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

class NewGameDialogFragment : DialogFragment() {

    private val disposables = CompositeDisposable()
    /**
     * The key pair is read and set as soon as this is called, which happens on the io thread
     * inside flatMapSingle. Only the URL request waits for subscription, and any exception it
     * throws becomes onError.
     */
    private fun createTwitterLoginSingle(): Single<Uri> {
        val usecase = TwitterConnectionUsecase()
        // The consumer credentials are stored encoded in the string resources
        val consumerKey = FileUtils.readSecret(getString(R.string.twitter_consumer_key), DigestSigner.digestKey)
        val consumerSecret = FileUtils.readSecret(getString(R.string.twitter_consumer_secret_key), DigestSigner.digestKey)
        usecase.setConsumerKeyPair(TwitterConsumerKeyPairEntity(consumerKey, consumerSecret))
        return Single.create<Uri> { emitter ->
            try {
                val authUrl = usecase.requestAuthorizationUrl("exampleapp://callback.example/twitterResult")
                if (authUrl != null) {
                    emitter.onSuccess(authUrl.toUri())
                }
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
    }

    override fun onDetach() {
        // onDestroy runs before onDetach, so the tag recorded there is replaced by null here once
        // the fragment is gone.
        CrashKeys.setDialogFragment(null)
        // Clearing here stops all three button streams once the dialog leaves its activity, and
        // the container stays usable afterwards.
        disposables.clear()
        super.onDetach()
    }

    override fun onDestroy() {
        CrashKeys.setDialogFragment(tag)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setDialogFragment(tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A detached fragment has no activity to inflate from, so creation fails with
        // DencoLifeCycleException.
        val context = activity ?: throw DencoLifeCycleException()
        // The layout is inflated with a null parent because the Dialog supplies its own window.
        val layout = context.layoutInflater.inflate(R.layout.fragment_start_newgame_dialog, null)
        RxView.clicks(layout.findViewById<ImageView>(R.id.start_new_game_dialog_agreement_btn))
                .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                .subscribe {
                    AudioController.playSe(SoundEffect.ClickPrimary)
                    // The agreement dialog opens on top, and this dialog stays open.
                    showDialogIfAddedToActivity("agreementDialog", AgreementPresenterFactory)
                }
                .addTo(disposables)
        RxView.clicks(layout.findViewById<ImageView>(R.id.start_new_game_dialog_normal_start_btn))
                .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                .subscribe {
                    AudioController.playSe(SoundEffect.StartGame)
                    // This blocks the main thread, where RxView delivers clicks, until the
                    // startGame job completes, so the webview is pushed only after that job has
                    // finished.
                    runBlocking {
                        TopUsecase().startGame().join()
                    }
                    DencoApplication.currentRouter
                            ?.push("webview")

                    dismiss()
                }
                .addTo(disposables)

        RxView.clicks(layout.findViewById<ImageView>(R.id.start_new_game_dialog_transfer_start_btn))
                .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .flatMapSingle {
                    AudioController.playSe(SoundEffect.StartGame)
                    createTwitterLoginSingle()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    layout.context?.run {
                        // ACTION_VIEW hands the authorization URL to whichever installed app
                        // handles it.
                        startActivity(Intent(Intent.ACTION_VIEW, uri ))
                    }
                    dismiss()
                }, Logger::logError)
                .addTo(disposables)

        return Dialog(context).also { dialog ->
            dialog.setContentView(layout)
        }

    }

}
