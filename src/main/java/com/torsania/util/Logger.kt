package com.torsania.util

import android.util.Log
import com.torsania.util.crash.CrashReporter

/**
 * ログ出力
 */
object Logger {
    private const val TAG = "Denco"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    /**
     * A Throwable is logged with its stack trace, anything else as text.
     */
    fun log(message: Any?) {
        if (message is Throwable) logError(message) else Log.d(TAG, "$message")
    }

    fun logError(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }

    /**
     * Logs the exception and records it as a non-fatal crash report.
     */
    fun report(e: Throwable) {
        logError(e)
        CrashReporter.recordException(e)
    }
}
