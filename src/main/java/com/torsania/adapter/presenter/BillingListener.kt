/*
 * Contract for the start, error and finish notifications sent while a purchase update is handled.
 */
package com.torsania.adapter.presenter

abstract class BillingListener {
    abstract fun onStarted()
    abstract fun onError(e: Throwable)
    abstract fun onFinished()
}
