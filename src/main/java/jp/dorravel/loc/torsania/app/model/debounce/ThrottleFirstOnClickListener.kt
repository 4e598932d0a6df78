/*
 * Passes a click to onClickDebounce only if over 1000 ms followed the last accepted one; dropped
 * clicks don't reset the timer, so taps at 5000, 5600 and 6001 ms fire twice.
 */
package jp.dorravel.loc.torsania.app.model.debounce

import android.os.SystemClock
import android.view.View

abstract class ThrottleFirstOnClickListener : View.OnClickListener {
    private var lastClickedMillisSecond: Long = 0
    private var HOLD_MILLIS_SECOND: Long = 1000

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickedMillisSecond > HOLD_MILLIS_SECOND) {
            onClickDebounce(v)
            lastClickedMillisSecond = now
        }
    }

    abstract fun onClickDebounce (v: View)
}
