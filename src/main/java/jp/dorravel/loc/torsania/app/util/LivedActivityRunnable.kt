/*
 * Runnable that holds its Activity only weakly and calls the subclass body runOnLivedActivity only
 * while that Activity is still reachable and not finishing; otherwise run returns without doing
 * anything.
 */
package jp.dorravel.loc.torsania.app.util

import android.app.Activity

import java.lang.ref.WeakReference

abstract class LivedActivityRunnable : Runnable {

    private var mActivity: WeakReference<Activity>? = null

    constructor(activity: Activity) {
        mActivity = WeakReference<Activity>(activity)
    }

    override fun run() {

        var activity: Activity? = null
        if (mActivity == null) {
            return
        }

        activity = mActivity!!.get()
        if (activity == null) {
            return
        }

        if (activity.isFinishing) {
            return
        }

        runOnLivedActivity()
    }

    /**
     * Returns the weak reference itself, so callers must call get() and handle null.
     */
    val activity: WeakReference<Activity>?
        get() = mActivity

    protected abstract fun runOnLivedActivity()
}
