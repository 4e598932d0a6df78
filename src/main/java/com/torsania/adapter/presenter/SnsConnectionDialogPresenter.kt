/*
 * Builds the sign-in dialog from an inflated SnsConnectionView and subscribes to its two button
 * streams. A connect click moves to the io scheduler, plays a sound, gives a new
 * TwitterConnectionUsecase the consumer key pair and asks it for the authorization URL. Back on
 * the main thread, that URL opens in a browser activity and the dialog closes. Both subscriptions
 * are kept in one CompositeDisposable that onDestroy clears.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import com.torsania.DencoApplication
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer
import com.torsania.data.entity.TwitterConsumerKeyPairEntity
import com.torsania.external.view.SnsConnectionView
import com.torsania.usecase.cases.TwitterConnectionUsecase
import com.torsania.util.DigestSigner
import com.torsania.util.FileUtils
import com.torsania.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component

/**
 * Route "webview/snsConnection": the connect button opens the Twitter sign-in in the browser, whose
 * callback comes back as the twitterResult deep link; the close button only closes.
 */
class SnsConnectionDialogPresenter : DialogFragment(), Component {
    /**
     * Collects the subscriptions made in onCreateDialog so that onDestroy can drop them together.
     */
    private val disposables = CompositeDisposable()

    override fun onDestroy() {
        // Leaves the dialog's route, so the page can open it again
        DencoApplication.currentRouter?.replace("/webview")
        // Ends the click streams, so a click after destruction no longer reaches startActivity or
        // dismiss.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw DencoLifeCycleException()
        val view = activity.layoutInflater.inflate(R.layout.view_sns_connection_dialog, null) as SnsConnectionView
        view.clickConnectionButtonObservable
            .observeOn(Schedulers.io())
            .map {
                AudioController.playSe(SePlayer.SoundEffect.ClickPrimary)
                // The consumer credentials are stored encoded in the string resources
                val usecase = TwitterConnectionUsecase()
                // An exception thrown in this step ends the stream and goes to Logger.logError;
                // connect clicks after that start nothing.
                usecase.setConsumerKeyPair(TwitterConsumerKeyPairEntity(
                    FileUtils.readSecret(getString(R.string.twitter_consumer_key), DigestSigner.digestKey),
                    FileUtils.readSecret(getString(R.string.twitter_consumer_secret_key), DigestSigner.digestKey)
                ))
                usecase.requestAuthorizationUrl("exampleapp://callback.example/twitterResult").toUri()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ uri ->
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                // Dismissed only after startActivity returns, so the dialog stays open while the
                // URL is being fetched.
                dialog?.dismiss()
            }, Logger::logError)
            .addTo(disposables)
        view.clickCloseButtonObservable.subscribe {
            AudioController.playSe(SePlayer.SoundEffect.ClickNegative)
            dialog?.dismiss()
        }.addTo(disposables)

        // The dialog's whole content is the inflated view.
        val dialog = Dialog(activity)
        dialog.setContentView(view)
        return dialog
    }

    override fun onLeave(path: String?, component: Component?) {}
    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {}
}
