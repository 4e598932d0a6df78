/*
 * Shows the agreement text in a dialog whose body follows the agreementText observable in
 * ServiceLocator, and whose close button plays a sound and dismisses it. Subscriptions made in
 * onCreateDialog go into one CompositeDisposable that onDestroy clears. The crash key is set to
 * the tag in onCreate and onResume and reset to null in onDestroy.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer
import com.torsania.di.ServiceLocator
import com.torsania.usecase.cases.AgreementUsecase
import com.torsania.util.crash.CrashKeys
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import jp.dorravel.loc.torsania.R

class AgreementDialogFragment: DialogFragment() {
    /**
     * Holds the click and text subscriptions; clear() disposes them but leaves the container
     * reusable.
     */
    private val disposables = CompositeDisposable()

    override fun onDestroy() {
        CrashKeys.setDialogFragment(null)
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
        // Without an attached activity there is nothing to inflate into, so creation fails with an
        // exception.
        val activity = activity ?: throw DencoLifeCycleException()
        // The return value is dropped; the body text is set only from the observable subscribed
        // below.
        AgreementUsecase().getAgreementText()

        val view = activity.layoutInflater.inflate(R.layout.fragment_agreement_dialog, null)

        val closeBtn: Button? = view?.findViewById(R.id.agreement_dialog_btn_close)
        closeBtn?.let {
            RxView.clicks(it).observeOn(AndroidSchedulers.mainThread()).subscribe {
                AudioController.playSe(SePlayer.SoundEffect.ClickNegative)
                dismiss()
            }.addTo(disposables)
        }

        // Each emitted string is written into the body on the main thread, since views must only
        // be touched there.
        ServiceLocator.agreementState.agreementText.observable.observeOn(AndroidSchedulers.mainThread()).subscribe(AgreementBodyObserver(view)).addTo(disposables)

        val dialog = Dialog(activity)
        dialog.setContentView(view)
        return dialog
    }

    private class AgreementBodyObserver (private val view: View): Consumer<String> {
        override fun accept(t: String?) {
            // A missing body TextView makes the emission a no-op.
            val textView: TextView? = this.view.findViewById(R.id.agreement_dialog_body)
            textView?.apply {
                this.text = t
            }
        }
    }
}
