/*
 * Builds the unsupported-device error dialog from string resources and wakes the waiting coroutine
 * only when the negative button is pressed.
 */
package com.torsania

import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.adapter.presenter.DialogClickListener
import jp.dorravel.loc.torsania.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ErrorDialogConfigBlock (
    private val continuation: Continuation<Unit>,
    private val activity: MainActivity
) : (CommonDialogFragment.Builder) -> Unit {

    override fun invoke(builder: CommonDialogFragment.Builder) {
        // Touching outside cannot close the dialog, so the negative button is the only way shown
        // here to resume the continuation.
        builder.setCancelableOnTouchOutside(false)
        builder.setTitle(activity.getString(R.string.error_dialog_title))
        builder.setSubtitle(activity.getString(R.string.error_dialog_subtitle))
        builder.setBody(activity.getString(R.string.launch_error_not_support_device_dialog_body))
        builder.setNegativeText(activity.getString(R.string.launch_error_not_support_device_negative_btn_text))
        builder.setListener(object : DialogClickListener() {
            // No positive text is set, and a positive click does nothing.
            override fun onPositiveClick() {}
            override fun onNegativeClick() {
                continuation.resume(Unit)
            }
        })
    }
}
