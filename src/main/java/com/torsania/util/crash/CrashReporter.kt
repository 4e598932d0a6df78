/*
 * Sends a caught throwable to Crashlytics as a non-fatal report.
 */
package com.torsania.util.crash

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {

    fun recordException(t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
    }

}
