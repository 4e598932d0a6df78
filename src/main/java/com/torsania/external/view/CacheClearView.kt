/*
 * A ConstraintLayout that turns clicks on its clear and close buttons into Unit events on two
 * RxJava subjects. The buttons are looked up when the view is attached, so the layout must already
 * hold them as children by then.
 */
package com.torsania.external.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import jp.dorravel.loc.torsania.R
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class CacheClearView : ConstraintLayout {
    /**
     * PublishSubject sends only clicks made after a subscriber joins; nothing is replayed and the
     * stream never completes.
     */
    val clickClearButtonObservable: Subject<Unit> = PublishSubject.create<Unit>()
    val clickCloseButtonObservable: Subject<Unit> = PublishSubject.create<Unit>()

    constructor(context: Context) : super(context)

    /**
     * Attaching again replaces each listener instead of adding one, so a click still emits once.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // 削除Button
        findViewById<Button>(R.id.cache_clear_btn)
            .setOnClickListener {
                clickClearButtonObservable.onNext(Unit)
            }

        // Close button
        findViewById<Button>(R.id.cache_clear_btn_close).setOnClickListener {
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
}
