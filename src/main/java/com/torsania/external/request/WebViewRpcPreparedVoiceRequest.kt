/*
 * Returns only the JSON object, such as {"isSuccess":true}, with no javascript: prefix and no emit
 * wrapper.
 */
package com.torsania.external.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WebViewRpcPreparedVoiceRequest(
    val isSuccess: Boolean
): WebViewRpcRequest {
    override fun toJavascript(): String {
        return Json.encodeToString(serializer(), this)
    }
}
