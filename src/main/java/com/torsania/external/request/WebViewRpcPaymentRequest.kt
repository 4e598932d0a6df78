/*
 * Builds a javascript: URL that emits a 'payment' event whose payload is the callback URL as JSON.
 */
package com.torsania.external.request

data class WebViewRpcPaymentRequest(
    val callBackUrl: String,
): WebViewRpcRequest {
    override fun toJavascript(): String {
        val payload = PaymentRequestEntity(
            callback_url = callBackUrl
        )

        return "javascript:emit('payment', ${payload.toJson()})"
    }
}
