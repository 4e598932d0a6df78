/*
 * Collects the text, button labels, listeners and outside-touch behaviour for an alert, then
 * builds an AlertDialog from them on request. The secondary constructors fill missing parts with
 * null and fix isCanceledOnTouchOutside at false, so only the primary constructor can enable
 * dismissal by outside touch. makeDialog creates but does not show the dialog; the caller must
 * call show().
 */
package jp.dorravel.loc.torsania.app.event

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class AlertDialogEvent(
    private val title: String?,
    private val message: String?,
    private val positiveMessage: String?,
    private val negativeMessage: String?,
    private val positiveOnClickListener: DialogInterface.OnClickListener?,
    private val negativeOnClickListener: DialogInterface.OnClickListener?,
    private var isCanceledOnTouchOutside: Boolean
) {

    /**
     * Single-button form: no title and no negative button, since makeDialog skips a button whose
     * text or listener is null.
     */
    constructor(message: String?, positiveMessage: String?, positiveOnClickListener: DialogInterface.OnClickListener?) : this(
        null, message, positiveMessage, null, positiveOnClickListener, null, false)

    constructor(
        message: String?,
        positiveMessage: String?,
        negativeMessage: String?,
        positiveOnClickListener: DialogInterface.OnClickListener?,
        negativeOnClickListener: DialogInterface.OnClickListener?
    ) : this(
        null,
        message,
        positiveMessage,
        negativeMessage,
        positiveOnClickListener,
        negativeOnClickListener,
        false)

    constructor(
        title: String?,
        message: String?,
        positiveMessage: String?,
        negativeMessage: String?,
        positiveOnClickListener: DialogInterface.OnClickListener?,
        negativeOnClickListener: DialogInterface.OnClickListener?
    ) : this(
        title,
        message,
        positiveMessage,
        negativeMessage,
        positiveOnClickListener,
        negativeOnClickListener,
        false)

    fun makeDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        if (title != null) {
            builder.setTitle(title)
        }
        if (message != null) {
            builder.setMessage(message)
        }
        // A button appears only when both its text and its listener are non-null; a label with a
        // null listener is dropped entirely.
        if (positiveMessage != null && positiveOnClickListener != null) {
            builder.setPositiveButton(positiveMessage, positiveOnClickListener)
        }
        if (negativeMessage != null && negativeOnClickListener != null) {
            builder.setNegativeButton(negativeMessage, negativeOnClickListener)
        }

        val dialog = builder.create()
        // This is applied after create() because the setting belongs to the Dialog, not the
        // Builder.
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        return dialog
    }

}
