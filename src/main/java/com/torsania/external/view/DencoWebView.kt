/*
 * A WebView that turns on JavaScript, DOM storage and geolocation and fixes text zoom at 100% in
 * every constructor. It can push events into the loaded page by running JavaScript, and it adds a
 * shared header map to each URL load. Set defaultHeaders before calling loadUrl so the headers go
 * out with that request.
 */
package com.torsania.external.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.torsania.external.request.WebViewRpcRequest

class DencoWebView : WebView {
    var defaultHeaders: Map<String, String>? = null

    /**
     * Each constructor repeats the same settings block, so a change to one must be made in all
     * three.
     */
    constructor(context: Context) : super(context) {
        this.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = false
            loadWithOverviewMode = false
            setGeolocationEnabled(true)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = false
            loadWithOverviewMode = false
            setGeolocationEnabled(true)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            textZoom = 100
            useWideViewPort = false
            loadWithOverviewMode = false
            setGeolocationEnabled(true)
        }
    }

    /**
     * The result callback is null, so anything the script returns is ignored; the page itself must
     * define a global emit function.
     */
    fun emitEvent(category: String, param: WebViewRpcRequest) {
        this.evaluateJavascript("javascript:emit(\"${category}\", ${param.toJavascript()})", null)
    }

    override fun loadUrl(url: String?) {
        // Copying the mutable property into a local lets the null check smart-cast and keeps one
        // value for the whole call.
        val defaultHeaders = defaultHeaders

        // HttpHeaderを生成
        if (null != defaultHeaders) {
            super.loadUrl(
                url,
                defaultHeaders
            )
        } else {
            super.loadUrl(url)
        }
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        val defaultHeaders = defaultHeaders

        // HttpHeaderを生成
        if (null != defaultHeaders) {
            // The copy keeps defaultHeaders unchanged, and extra headers are put last so they win
            // on the same key: defaults {A:1} plus {A:2, B:3} send {A:2, B:3}.
            val headers = defaultHeaders.toMutableMap()

            additionalHttpHeaders?.let {
                headers.putAll(it)
            }

            super.loadUrl(
                url,
                headers
            )
        } else {
            super.loadUrl(
                url,
                additionalHttpHeaders
            )
        }
    }
}
