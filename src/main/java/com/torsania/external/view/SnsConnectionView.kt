/*
 * A ConstraintLayout dialog body that colors two fixed ranges of a caution string red and reports
 * clicks on its connection and close buttons as Unit events on two RxJava subjects. The children
 * are looked up on attach and on each property access, so the layout must hold them by then.
 * connectionButtonText and informationText read and write button and text view labels directly and
 * keep no state of their own.
 */
package com.torsania.external.view

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import jp.dorravel.loc.torsania.R

class SnsConnectionView : ConstraintLayout {
    val clickConnectionButtonObservable: Subject<Unit> = PublishSubject.create<Unit>()
    val clickCloseButtonObservable: Subject<Unit> = PublishSubject.create<Unit>()

    constructor(context: Context) : super(context)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()


        findViewById<TextView>(R.id.sns_connection_caution_meron)
            .run {
                // The spans below use fixed indexes, so this string resource must be at least 61
                // characters long or setSpan throws.
                val text = resources.getString(R.string.sns_connection_caution_meron)
                val spannable = SpannableString.valueOf(text)

                (13..31).let {
                    // setSpan treats the end as exclusive, so range 13..31 colors indexes 13 to
                    // 30, and 43..61 colors 43 to 60.
                    spannable.setSpan(ForegroundColorSpan(Color.RED), it.first, it.last, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                (43..61).let {
                    spannable.setSpan(ForegroundColorSpan(Color.RED), it.first, it.last, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                // Assigning the SpannableString keeps the color spans; a plain String would lose
                // them.
                this.text = spannable
            }


        // Connection button
        findViewById<Button>(R.id.sns_connection_dialog_btn_connection)
            .setOnClickListener {
                clickConnectionButtonObservable.onNext(Unit)
            }

        // Close button
        findViewById<Button>(R.id.sns_connection_btn_close).setOnClickListener {
            clickCloseButtonObservable.onNext(Unit)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * No backing field: every read and write goes through findViewById, so the label on the button
     * is the only stored value.
     */
    var connectionButtonText : String
        get() {
            val button: Button = findViewById(R.id.sns_connection_dialog_btn_connection)
            return button.text.toString()
        }
        set(value) {
            val button: Button = findViewById(R.id.sns_connection_dialog_btn_connection)
            button.text = value
        }

    var informationText : String
        get() {
            val text: TextView = findViewById(R.id.sns_connection_information)
            return text.text.toString()
        }
        set(value) {
            val text: TextView = findViewById(R.id.sns_connection_information)
            text.text = value
        }
}
