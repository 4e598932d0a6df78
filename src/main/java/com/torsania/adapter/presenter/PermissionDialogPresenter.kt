package com.torsania.adapter.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.torsania.DencoApplication
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component

/**
 * Route "webview/permission": tells that check-in needs the location permission; its one button
 * closes it.
 */
class PermissionDialogPresenter : DialogFragment(), Component {
    override fun onDestroy() {
        // Leaves the dialog's route, so the next denial can open it again
        DencoApplication.currentRouter?.replace("/webview")
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw DencoLifeCycleException()
        val view = activity.layoutInflater.inflate(R.layout.view_permission_dialog, null)
        view.findViewById<View>(R.id.permission_dialog_btn_ok).setOnClickListener {
            dialog?.dismiss()
        }

        val dialog = Dialog(activity)
        dialog.setContentView(view)
        return dialog
    }

    override fun onLeave(path: String?, component: Component?) {}
    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {}
}
