/*
 * A WebViewClient that answers page requests locally and reports page events to an optional
 * listener. Intercepted URLs are matched by encoded path against registered dispatchers, and the
 * defaultDispatcher is tried next; either result is serialised as a JSON response. Navigation
 * stays in the web view only for http or https URLs on the app entry host, and other URLs are
 * handed to an ACTION_VIEW intent. The Builder collects the dispatchers, and setDefaultDispatcher
 * must be called before build, because its lateinit field is otherwise uninitialised.
 */
package com.torsania.adapter.presenter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torsania.headers.AppSession
import com.torsania.external.responses.RpcResponse
import com.torsania.external.responses.WebViewRpcMessageResponse
import com.torsania.external.view.DencoWebView
import com.torsania.util.Logger
import com.torsania.util.url.toUrl
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.util.toMap
import java.io.ByteArrayInputStream

class RpcWebViewClient(
    private val dispatchers: Map<String, (Map<String, List<String>>) -> RpcResponse>,
    private val defaultDispatcher: (Url) -> RpcResponse?
) : WebViewClient() {
    /**
     * Null until setListener is called, and until then page start, finish and error events are
     * dropped.
     */
    private var listener: WebViewListener? = null

    companion object

    class Builder {
        companion object {
            /**
             * Runs the configuration lambda on a new Builder and then builds, for example create {
             * addDispatcher("/rpc/x") { ... }; setDefaultDispatcher { null } }.
             */
            fun create(cb: Builder.() -> Unit): RpcWebViewClient {
                val builder = Builder()
                cb(builder)
                return builder.build()
            }
        }

        private val dispatchers = mutableMapOf<String, (Map<String, List<String>>) -> RpcResponse>()
        private lateinit var defaultDispatcher: ((Url) -> RpcResponse?)

        fun addDispatcher(path: String, dispatcher: (Map<String, List<String>>) -> RpcResponse) {
            // A second registration for the same path replaces the first.
            dispatchers[path] = dispatcher
        }

        fun setDefaultDispatcher(dispatcher: (Url) -> RpcResponse?) {
            defaultDispatcher = dispatcher
        }

        fun wrapMessage(message: String): WebViewRpcMessageResponse {
            return WebViewRpcMessageResponse(WebViewRpcMessageResponse.Content(message))
        }

        fun build(): RpcWebViewClient {
            return RpcWebViewClient(dispatchers, defaultDispatcher)
        }

    }

    private fun resolveResponse(url: String?): WebResourceResponse? {
        if (url.isNullOrEmpty()) return null
        val result = url.toUrl()
        val dispatcher = dispatchers.get(result.encodedPath)
        if (dispatcher != null) {
            val json = dispatcher(result.parameters.toMap()).toJson()
            return WebResourceResponse(
                "application/json",
                "UTF-8", ByteArrayInputStream(json.toByteArray())
            )
        }

        // Reached only when no path matched; the default dispatcher gets the whole parsed Url and
        // may return null to decline.
        val fallbackResponse = defaultDispatcher(result)
        if (fallbackResponse != null) {
            val json = fallbackResponse.toJson()
            return WebResourceResponse(
                "application/json",
                "UTF-8", ByteArrayInputStream(json.toByteArray())
            )
        }

        return null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        listener?.onPageFinished()
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        listener?.onPageStarted()
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Errors from sub-resources such as images or scripts are ignored, so only a failed main
        // page reaches the listener.
        if (!request.isForMainFrame) {
            return
        }

        listener?.onError(
            DencoWebException(
                error.description.toString(),
                error.errorCode,
                request.url.toString()
            )
        )
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Both interception overloads go through resolveResponse, so the newer and older WebView
        // callbacks behave the same way.
        return resolveResponse(
            request?.url.toString()
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning false lets the WebView navigate on its own; this also happens for any view
        // that is not a DencoWebView.
        if (url == null || view == null) {
            return false
        }

        if (view !is DencoWebView) {
            return false
        }

        val uri = url.toUrl()
        // Both the host and the scheme must match, so a non-http scheme on the same host still
        // goes to an external app.
        if (uri.host == AppSession.getInstance().environment.appEntry.host
            && (uri.protocol == URLProtocol.HTTP
                    || uri.protocol == URLProtocol.HTTPS)
        ) {
            //webviewで開く
            view.loadUrl(url)
            return true
        }

        try{
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
            view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.logError(e)
        }

        // Returns true even when no activity could handle the intent, so the WebView itself never
        // loads the external URL.
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return resolveResponse(url)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // This older callback has no main-frame check and reports every error, with null text
        // replaced by empty strings.
        listener?.onError(DencoWebException(description ?: "", errorCode, failingUrl ?: ""))
    }

    fun setListener(listener: WebViewListener) {
        this.listener = listener
    }
}
