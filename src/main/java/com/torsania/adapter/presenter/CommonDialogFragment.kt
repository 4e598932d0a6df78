/*
 * Builds a generic dialog from a title, subtitle, body and up to two buttons, set through the
 * nested Builder before the fragment is shown. onCreateDialog reads those fields once to fill the
 * layout, hides the positive button when it has no text, and wires each button to the optional
 * DialogClickListener followed by dismissal. Back presses go through BackBlockingDialog, which
 * checks blockBackPress on each press, while outside touches follow cancelableOnTouchOutside.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.torsania.util.crash.CrashKeys
import jp.dorravel.loc.torsania.R

class CommonDialogFragment: DialogFragment() {
    private var subtitle: String? = null
    private var title: String? = null
    private var body: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var listener: DialogClickListener? = null
    /**
     * Defaults: outside touches cancel and back press works unless the builder changes them.
     */
    private var cancelableOnTouchOutside = true
    private var blockBackPress = false

    override fun onDestroy() {
        CrashKeys.setDialogFragment(null)
        super.onDestroy()
    }

    override fun onResume() {
        CrashKeys.setDialogFragment(tag)
        super.onResume()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw DencoLifeCycleException()
        val view = activity.layoutInflater.inflate(R.layout.view_common_dialog, null) as ConstraintLayout
        view.findViewById<TextView>(R.id.common_dialog_subtitle).text = this.subtitle ?: ""
        view.findViewById<TextView>(R.id.common_dialog_title).text = this.title ?: ""
        view.findViewById<TextView>(R.id.common_dialog_body).text = this.body ?: ""
        // Null or empty positive text hides the button, leaving a one-button dialog; e.g.
        // setPositiveText("") gives no positive button.
        if( this.positiveText.isNullOrEmpty() ) {
            view.findViewById<Button>(R.id.common_dialog_positive_btn).apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<Button>(R.id.common_dialog_positive_btn).apply {
                // The listener runs before dismissal; with no listener the click only dismisses.
                setOnClickListener {
                    listener?.onPositiveClick()
                    dialog?.dismiss()
                }
                text = this@CommonDialogFragment.positiveText
            }
        }
        view.findViewById<Button>(R.id.common_dialog_negative_btn).setOnClickListener {
            listener?.onNegativeClick ()
            dialog?.dismiss()
        }
        view.findViewById<Button>(R.id.common_dialog_negative_btn).apply {
            // The negative button is always visible, falling back to the close label when no text
            // was set.
            text = this@CommonDialogFragment.negativeText ?: getString(R.string.lbl_close)
        }

        val dialog = BackBlockingDialog(activity, this)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setDialogFragment(tag)
    }

    class Builder {

        /**
         * The fragment is created eagerly; each setter changes it directly and build returns that
         * same instance, so repeated build calls share one fragment.
         */
        private val dialog: CommonDialogFragment = CommonDialogFragment()
        fun setListener(onClickListener: DialogClickListener): Builder {
            dialog.listener = onClickListener
            return this
        }
        fun setBody(body: String): Builder {
            dialog.body = body
            return this
        }
        fun setNegativeText(text: String): Builder {
            dialog.negativeText = text
            return this
        }
        fun setPositiveText(text: String): Builder {
            dialog.positiveText = text
            return this
        }
        fun setSubtitle(subtitle: String): Builder {
            dialog.subtitle = subtitle
            return this
        }
        fun setTitle(title: String): Builder {
            dialog.title = title
            return this
        }
        fun setBlockBackPress(shouldBlock: Boolean): Builder {
            dialog.blockBackPress = shouldBlock
            return this
        }
        fun setCancelableOnTouchOutside(shouldBeCancelable: Boolean): Builder {
            dialog.cancelableOnTouchOutside = shouldBeCancelable
            return this
        }
        fun build(): CommonDialogFragment {
            return dialog
        }

        companion object {
            /**
             * Runs the callback on a fresh Builder; e.g. create { it.setTitle("A") } gives title
             * "A", empty subtitle and body, no positive button and a close-labelled negative one.
             */
            fun create(cb: (Builder) -> Unit): CommonDialogFragment {
                val builder = Builder()
                cb(builder)
                return builder.build()
            }
        }
    }

    /**
     * Reads the owner's flag on each back press, so while blockBackPress is true the press is
     * swallowed and the dialog stays open.
     */
    private class BackBlockingDialog(context: Context, private val owner: CommonDialogFragment): Dialog(context) {
        override fun onBackPressed() {
            if(!owner.blockBackPress) {
                super.onBackPressed()
            }
        }
    }
}
