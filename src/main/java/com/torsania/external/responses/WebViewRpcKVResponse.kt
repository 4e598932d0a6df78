package com.torsania.external.responses

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WebViewRpcKVResponse(
    val contents: Map<String,String>
) : RpcResponse {
    /**
     * The function `toJson()` returns a JSON string representation of the object.
     *
     * @return The JSON string representation of the object.
     */
    override fun toJson(): String {
        // Encodes as {"contents":{...}} with every value a string, and an empty map gives
        // {"contents":{}}.
        return Json.encodeToString(serializer(), this)
    }
}
