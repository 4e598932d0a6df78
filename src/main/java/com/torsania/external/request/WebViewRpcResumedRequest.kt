/*
 * Puts the paused and resumed timestamps into a ResumedRequestPayload and sends them as a 'resume'
 * event in a javascript: URL.
 */
package com.torsania.external.request

import com.torsania.external.resource.payloads.ResumedRequestPayload

data class WebViewRpcResumedRequest(
    private val pausedAt: String,
    private val resumedAt: String,
): WebViewRpcRequest {
    override fun toJavascript(): String {
        val payload = ResumedRequestPayload(
            pausedAt = pausedAt,
            resumedAt = resumedAt,
        )

        return "javascript:emit('resume', ${payload.toJson()})"
    }
}
