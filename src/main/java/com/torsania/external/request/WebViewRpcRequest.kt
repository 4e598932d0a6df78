/*
 * Common contract for request objects that render themselves as a string for a WebView.
 */
package com.torsania.external.request

interface WebViewRpcRequest {
    fun toJavascript(): String
}
