/*
 * Callbacks through which RpcWebViewClient reports page start, finish and errors.
 */
package com.torsania.adapter.presenter

abstract class WebViewListener {
    abstract fun onPageFinished()
    abstract fun onPageStarted()
    abstract fun onError(e: Exception)
}
