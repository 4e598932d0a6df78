/*
 * A contract for responses that turn themselves into a JSON string.
 */
package com.torsania.external.responses

interface RpcResponse {
    fun toJson(): String
}
