/*
 * Shows a blocking communication-error dialog and tags crash reports with this fragment's tag
 * while it is active. onCreateDialog builds the dialog from a shared layout, fills in the error
 * texts and wires two nested click listeners. Retry sends the router back to the web view and asks
 * the web view to reload. Finish closes the host activity. The Component enter and leave hooks do
 * nothing.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.torsania.DencoApplication
import com.torsania.usecase.cases.WebViewUsecase
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component

class CommunicationErrorDialogFragment : DialogFragment() , Component {
    /**
     * Clears the crash key before the base pause, so reports taken after this point no longer name
     * this dialog.
     */
    override fun onPause() {
        CrashKeys.setDialogFragment(null)
        super.onPause()
    }

    /**
     * Sets the crash key again on each resume, because onPause cleared it.
     */
    override fun onResume() {
        CrashKeys.setDialogFragment(tag)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the key here as well, so a crash between creation and the first resume is still
        // tagged.
        CrashKeys.setDialogFragment(tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Logger.log("")
        // The dialog needs a host activity for its inflater and its Dialog context, so building it
        // while detached throws DencoLifeCycleException.
        val activity = activity ?: throw DencoLifeCycleException()

        val dialogView = activity.layoutInflater
            .inflate(R.layout.view_common_dialog, null) as ConstraintLayout

        // The same positive and negative buttons are looked up again below to set their labels;
        // the listeners and the labels are independent of each other.
        dialogView.findViewById<Button>(R.id.common_dialog_positive_btn)
            .setOnClickListener(RetryClickListener(activity, this))
        dialogView.findViewById<Button>(R.id.common_dialog_negative_btn)
            .setOnClickListener(FinishClickListener(activity, this))
        dialogView.findViewById<Button>(R.id.common_dialog_positive_btn).text =
            getString(R.string.communication_error_button_title_retry)
        dialogView.findViewById<Button>(R.id.common_dialog_negative_btn).text =
            getString(R.string.communication_error_button_title_finish)
        dialogView.findViewById<TextView>(R.id.common_dialog_subtitle).text =
            getString(R.string.communication_error_subtitle)
        dialogView.findViewById<TextView>(R.id.common_dialog_title).text =
            getString(R.string.communication_error_title)
        dialogView.findViewById<TextView>(R.id.common_dialog_body).text =
            getString(R.string.communication_error_message)

        // If the router or its current route is null, path is null, which is not "webview", so
        // only the Finish button is shown.
        val path = DencoApplication.currentRouter?.currentRoute?.path
        // Retry is only offered while the current route path is "webview"
        if (path != "webview") {
            dialogView.findViewById<Button>(R.id.common_dialog_positive_btn).visibility =
                View.GONE
        }

        return Dialog(activity).apply {
            // Only touches outside the dialog are blocked from dismissing it; the user must pick
            // one of the buttons.
            setCanceledOnTouchOutside(false)
            setContentView(dialogView)
        }
    }

    /**
     * Navigates to "/webview", enables web view reload and then dismisses the dialog. If no router
     * is set, the navigation is skipped but the reload is still enabled.
     */
    class RetryClickListener(
        activity: FragmentActivity,
        private val fragment: CommunicationErrorDialogFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            DencoApplication.currentRouter?.replace("/webview")

            WebViewUsecase().enableReloadWebView()
            this.fragment.dialog?.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLeave(path: String?, component: Component?) {
    }

    override fun onEnter(
        path: String?,
        component: Component?,
        params: Map<String, String>?
    ) {
    }

    /**
     * Dismisses the dialog and then finishes the hosting activity, which ends that screen rather
     * than only closing the dialog.
     */
    class FinishClickListener(
        private val activity: FragmentActivity,
        private val fragment: CommunicationErrorDialogFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.dialog?.dismiss()
            activity.finish()
        }
    }
}
