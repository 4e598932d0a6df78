package com.torsania.external.responses

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WebViewRpcMessageResponse(
    val contents: Content
) : RpcResponse {

    /**
     * The `Content` data class is used to represent a message content.
     *
     * @property {String} message - The `message` property is a string that represents the content of a
     * message.
     */
    @Serializable
    data class Content(
        val message: String
    )

    /**
     * The function `toJson()` returns a JSON string representation of the object.
     *
     * @return The JSON string representation of the object.
     */
    override fun toJson(): String {
        /**
         * Encodes as {"contents":{"message":"..."}}, because the nested Content object keeps the
         * message under contents rather than at the top level.
         */
        return Json.encodeToString(serializer(), this)
    }
}
